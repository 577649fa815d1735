/*
 * Reply from getBalance: remaining quotas, role and an optional banned_until value.
 */
package com.braratro.yrgs.network

data class BalanceData(
    val tokens_remaining: Int = 0,
    val image_gen_remaining: Int = 0,
    val web_gen_remaining: Int = 0,
    val role: String = "user",
    val banned_until: String? = null
)
