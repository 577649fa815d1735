package com.braratro.yrgs.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Grid item renderer for the generated images. Each cell loads its own image into
 * local state and, once loaded, shows it with an action button underneath.
 */
@Composable
internal fun LazyGridItemScope.ImageGenItemContent(
    items: List<String>,
    index: Int,
    scope: CoroutineScope,
    ctx: Context
) {
    // index must be within items, or this throws.
    val url = items[index]
    // This state is not keyed by url, so after a rebind the previous bitmap stays on screen
    // until the new decode finishes.
    val bitmapState: MutableState<Bitmap?> = remember { mutableStateOf(null) }
    // Reload whenever the cell is bound to a different image URL
    LaunchedEffect(url) {
        // The item is an image URL; a failed load gives null, which leaves the cell empty. The load
        // runs on the IO dispatcher so large images don't block the UI thread.
        loadBitmapFromUrl(url, bitmapState)
    }
    val bmp = bitmapState.value
    // Nothing is drawn, not even the Save button, until a bitmap is present.
    if (bmp != null) {
        Column {
            Image(
                bitmap = bmp.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .border(1.dp, Color(0xFFE0E0E0), RoundedCornerShape(8.dp)),
                contentScale = ContentScale.FillWidth
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End
            ) {
                // The save runs in the caller's scope rather than one tied to this cell, and it
                // saves the bitmap captured in this composition.
                Surface(
                    modifier = Modifier.clickable { scope.launch { saveBitmapToGallery(ctx, bmp) } },
                    shape = RoundedCornerShape(4.dp),
                    color = Color.Black
                ) {
                    Text(
                        "Save",
                        color = Color.White,
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp)
                    )
                }
            }
        }
    }
}
