/*
 * Downloads the image at the URL held in the state and decodes it into a bitmap, giving null when
 * the fetch or the decode throws.
 */
package com.braratro.yrgs.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.runtime.MutableState
import java.net.URL

/**
 * Скачивает аватар по ссылке; при любой ошибке возвращает null.
 */
internal fun loadAvatarBitmap(avatarUrl: MutableState<String>): Bitmap? {
    return try {
        val imageBytes = URL(avatarUrl.value).readBytes()
        // decodeByteArray also returns null when the bytes are not a decodable image.
        BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
    } catch (_: Throwable) {
        null
    }
}
