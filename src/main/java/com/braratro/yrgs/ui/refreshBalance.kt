/*
 * Fetches the balance on the IO dispatcher and copies its token count, image and web generation
 * limits, and role into the given Compose states.
 */
package com.braratro.yrgs.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Обновление баланса и состояния пользователя.
 */
internal suspend fun refreshBalance(
    tokens: MutableState<Int>,
    imgLeft: MutableState<Int>,
    webLeft: MutableState<Int>,
    uType: MutableState<String>
) {
    try {
        // The fetch completes before any assignment, so a failed request leaves all four states at
        // their previous values.
        val bal = withContext(Dispatchers.IO) { fetchBalance() }
        tokens.value = bal.tokens_remaining
        imgLeft.value = bal.image_gen_remaining
        webLeft.value = bal.web_gen_remaining
        uType.value = bal.role
    } catch (_: Exception) {
        // ошибки загрузки баланса игнорируются
    }
}
