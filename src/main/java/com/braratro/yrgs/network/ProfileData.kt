/*
 * Profile fields, each a nullable string defaulting to null when absent.
 */
package com.braratro.yrgs.network

data class ProfileData(
    val username: String? = null,
    val nickname: String? = null,
    val signature: String? = null,
    val avatar: String? = null,
    val phone: String? = null
)
