/*
 * Holds a QQ openid, access token and device id, plus an optional nickname.
 */
package com.braratro.yrgs.network

data class QqLoginRequest(
    val qqOpenId: String,
    val accessToken: String,
    val deviceId: String,
    val nickname: String = ""
)
