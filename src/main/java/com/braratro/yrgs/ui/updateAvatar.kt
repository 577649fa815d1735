/*
 * Reloads the avatar bitmap from the URL on the IO dispatcher unless the URL is blank.
 */
package com.braratro.yrgs.ui

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun updateAvatar(
    avatarUrl: MutableState<String>,
    avatarBitmap: MutableState<Bitmap?>
) {
    if (avatarUrl.value.isBlank()) {
        return
    }
    // A failed download stores null here, clearing the previous bitmap.
    avatarBitmap.value = withContext(Dispatchers.IO) { loadAvatarBitmap(avatarUrl) }
}
