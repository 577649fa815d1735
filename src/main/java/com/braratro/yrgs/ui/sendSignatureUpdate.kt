package com.braratro.yrgs.ui

import androidx.compose.runtime.MutableState
import com.braratro.yrgs.network.AuthResponse
import com.braratro.yrgs.network.ProfileUpdate
import com.braratro.yrgs.network.RetrofitClient

internal suspend fun sendSignatureUpdate(
    editText: MutableState<String>
): AuthResponse {
    // Same endpoint as the nickname update, but sends the text as the signature.
    return RetrofitClient.instance.updateProfile(
        ProfileUpdate(signature = editText.value)
    )
}
