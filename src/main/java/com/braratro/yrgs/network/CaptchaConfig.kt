/*
 * Reply from getCaptchaConfig, holding the captcha prefix and scene strings.
 */
package com.braratro.yrgs.network

data class CaptchaConfig(
    val prefix: String,
    val scene: String,
)
