/*
 * Login by account and SMS code; both fields are required strings.
 */
package com.braratro.yrgs.network

data class LoginSmsRequest(
    val account: String,
    val smsCode: String
)
