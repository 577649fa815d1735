package com.braratro.yrgs.network

/**
 * The signed-in user as the auth endpoints return it.
 */
data class UserInfo(
    val username: String?
)
