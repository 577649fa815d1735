package com.braratro.yrgs.ui

import android.content.Context
import android.graphics.Bitmap
import android.widget.Toast
import java.io.OutputStream
import kotlinx.coroutines.Dispatchers

internal suspend fun saveBitmapToGallery(ctx: Context, bitmap: Bitmap) = kotlinx.coroutines.withContext(Dispatchers.IO) {
    try {
        val values = android.content.ContentValues().apply {
            // The millisecond timestamp keeps file names distinct between saves.
            put(android.provider.MediaStore.Images.Media.DISPLAY_NAME, "Gus_${System.currentTimeMillis()}.png")
            put(android.provider.MediaStore.Images.Media.MIME_TYPE, "image/png")
            put(android.provider.MediaStore.Images.Media.RELATIVE_PATH, android.os.Environment.DIRECTORY_PICTURES + "/Gus")
        }
        val u = ctx.contentResolver.insert(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        var saved = false
        if (u != null) {
            val out: OutputStream? = ctx.contentResolver.openOutputStream(u)
            // PNG is lossless, so the quality argument is ignored; use closes the stream even if
            // compress throws.
            saved = out?.use { os: OutputStream -> bitmap.compress(Bitmap.CompressFormat.PNG, 100, os) } == true
        }
        // Toasts must be shown on the main thread, hence the switch back from IO.
        kotlinx.coroutines.withContext(Dispatchers.Main) { Toast.makeText(ctx, if (saved) "已保存到相册" else "保存失败", Toast.LENGTH_SHORT).show() }
    } catch (_: Exception) {
        kotlinx.coroutines.withContext(Dispatchers.Main) { Toast.makeText(ctx, "保存失败", Toast.LENGTH_SHORT).show() }
    }
}
