/*
 * Fetches an image URL off the main thread, decodes it, and publishes the Bitmap or null to
 * Compose state.
 */
package com.braratro.yrgs.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.runtime.MutableState
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadBitmapFromUrl(url: String, bmpState: MutableState<Bitmap?>) {
    // Any network or decoding error is caught and becomes null.
    val bmp = withContext(Dispatchers.IO) {
        try {
            val bytes = URL(url).readBytes()
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        } catch (_: Throwable) { null }
    }
    bmpState.value = bmp
}
