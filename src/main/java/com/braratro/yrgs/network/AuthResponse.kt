/*
 * Reply from the auth and profile-update calls; every field is nullable.
 */
package com.braratro.yrgs.network

data class AuthResponse(
    val token: String?,
    val user: UserInfo?,
    val error: String?,
    val isAdmin: Boolean? = false
)
