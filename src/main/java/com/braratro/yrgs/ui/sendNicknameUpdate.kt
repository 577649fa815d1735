package com.braratro.yrgs.ui

import androidx.compose.runtime.MutableState
import com.braratro.yrgs.network.AuthResponse
import com.braratro.yrgs.network.ProfileUpdate
import com.braratro.yrgs.network.RetrofitClient

/**
 * Сетевой запрос обновления профиля с новым никнеймом.
 */
internal suspend fun sendNicknameUpdate(
    editText: MutableState<String>
): AuthResponse {
    // Sends only the nickname, read from the text when the call runs.
    return RetrofitClient.instance.updateProfile(
        ProfileUpdate(nickname = editText.value)
    )
}
