/*
 * Adapts saving one bitmap to the gallery into a no-argument callback that launches the save on
 * the IO dispatcher in the caller's scope.
 */
package com.braratro.yrgs.ui

import android.content.Context
import android.graphics.Bitmap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// Saves the bitmap on the IO dispatcher when invoked.
class SaveBitmapAction(
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val bitmap: Bitmap
) : () -> Unit {
    override fun invoke() {
        launchSave()
    }

    fun launchSave() {
        // Returns at once; the launched job is discarded.
        scope.launch(Dispatchers.IO) { saveBitmapToGallery(ctx, bitmap) }
    }
}
