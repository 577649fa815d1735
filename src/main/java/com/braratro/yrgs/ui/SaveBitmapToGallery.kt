/*
 * Writes a Bitmap as a PNG into the shared Pictures/Gus collection through MediaStore on the IO
 * dispatcher, then shows a toast on the main thread reporting success or failure.
 */
package com.braratro.yrgs.ui

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.os.Environment
import android.provider.MediaStore
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveBitmapToGallery(ctx: Context, bitmap: Bitmap) = withContext(Dispatchers.IO) {
    try {
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, "Gus_${System.currentTimeMillis()}.png")
            put(MediaStore.Images.Media.MIME_TYPE, "image/png")
            // MediaStore recognizes RELATIVE_PATH from API 29 on.
            put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Gus")
        }
        val uri = ctx.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        var saved = false
        if (uri != null) {
            val out = ctx.contentResolver.openOutputStream(uri)
            // True only if an output stream opened and compress reported success; a null stream
            // gives false, as does a null uri above.
            saved = out?.use { os -> bitmap.compress(Bitmap.CompressFormat.PNG, 100, os) } == true
        }
        withContext(Dispatchers.Main) { Toast.makeText(ctx, if (saved) "已保存到相册" else "保存失败", Toast.LENGTH_SHORT).show() }
    } catch (_: Exception) {
        withContext(Dispatchers.Main) { Toast.makeText(ctx, "保存失败", Toast.LENGTH_SHORT).show() }
    }
}
