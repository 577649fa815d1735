/*
 * Reads the image behind a content Uri on the IO dispatcher, encodes it as a Base64 data URL with
 * an image/jpeg prefix, sends it through RetrofitClient.instance.uploadAvatar and stores the
 * returned avatar in the shared Compose state; a failed read or request leaves that state
 * unchanged.
 */
package com.braratro.yrgs.ui

import android.content.Context
import android.net.Uri
import android.util.Base64
import androidx.compose.runtime.MutableState
import com.braratro.yrgs.network.AvatarUpload
import com.braratro.yrgs.network.RetrofitClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class AvatarPickerUpload(
    private val context: Context,
    private val uri: Uri,
    private val avatarUrl: MutableState<String>
) {
    suspend fun upload() {
        // Read file bytes
        val bytes = try {
            withContext(Dispatchers.IO) { context.contentResolver.openInputStream(uri)?.use { it.readBytes() } }
        } catch (_: Exception) { null }
        if (bytes == null) return
        // NO_WRAP keeps the Base64 text on one line with no inserted newlines.
        val base64 = "data:image/jpeg;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP)
        try {
            val resp = withContext(Dispatchers.IO) { RetrofitClient.instance.uploadAvatar(AvatarUpload(base64)) }
            avatarUrl.value = resp.avatar
        } catch (_: Exception) { }
    }
}
