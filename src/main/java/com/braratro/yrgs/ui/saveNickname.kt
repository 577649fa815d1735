package com.braratro.yrgs.ui

import androidx.compose.runtime.MutableState
import com.braratro.yrgs.data.TokenManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Сохранение никнейма через backend; при пустом вводе берётся имя из TokenManager.
 */
internal suspend fun saveNickname(editText: MutableState<String>, nickname: MutableState<String>) {
    try {
        // Blank input is still sent; a failure skips the local nickname update.
        withContext(Dispatchers.IO) {
            sendNicknameUpdate(editText)
        }
        // Blank input shows the stored username, or an empty string if there is none.
        nickname.value = editText.value.ifBlank { TokenManager.getUsername() ?: "" }
    } catch (_: Exception) {
        // ошибки сохранения игнорируются
    }
}
