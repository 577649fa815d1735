/*
 * Login credentials: account paired with password, both required and non-null.
 */
package com.braratro.yrgs.network

data class LoginRequest(
    val account: String,
    val password: String
)
