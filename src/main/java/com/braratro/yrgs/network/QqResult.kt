package com.braratro.yrgs.network

/** 授权成功结果 */
data class QqResult(
    val openId: String,
    val accessToken: String,
    val nick: String,
    val avatarUrl: String = ""
)
