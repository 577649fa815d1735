package com.braratro.yrgs.network

// ── 请求体 ──

data class RegisterRequest(
    val username: String,
    val password: String,
    val qq: String,
    val phone: String,
    val smsCode: String,
    val deviceId: String,
    val nickname: String = "",
    val avatar: String = ""
)
