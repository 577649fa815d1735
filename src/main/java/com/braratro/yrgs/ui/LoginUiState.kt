package com.braratro.yrgs.ui

/**
 * Defaults describe an empty form in password mode: not loading, no error, privacy not agreed,
 * countdown zero.
 */
data class LoginUiState(
    val username: String = "",
    val password: String = "",
    val phone: String = "",
    val smsCode: String = "",
    val qqOpenId: String = "",
    val qqNick: String = "",
    val qqAvatarUrl: String = "",
    val isLoading: Boolean = false,
    val error: String? = null,
    val isRegisterMode: Boolean = false,
    val agreedPrivacy: Boolean = false,
    val loginMode: String = "password",
    val countdown: Int = 0,
    val captchaPrefix: String = "",
    val captchaScene: String = ""
)
