package com.braratro.yrgs.ui

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun updateAvatar(
    avatarUrl: MutableState<String>,
    avatarBitmap: MutableState<Bitmap?>
) {
    // A blank URL keeps the current bitmap instead of clearing it.
    if (avatarUrl.readAvatarUrl().isBlank()) {
        return
    }
    // Downloads on IO; a failed load stores null.
    avatarBitmap.setAvatarBitmap(withContext(Dispatchers.IO) { loadAvatarBitmap(avatarUrl) })
}
