package com.braratro.yrgs.network

/**
 * Asks for an SMS code; captchaVerifyParam is the captcha ticket.
 */
data class SendSmsRequest(
    val phone: String,
    val captchaVerifyParam: String
)
