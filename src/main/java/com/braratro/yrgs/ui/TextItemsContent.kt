package com.braratro.yrgs.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.unit.dp

/**
 * One outlined white row per string; index must be within items.
 */
internal class TextItemsContent(
    private val items: List<String>,
    private val clipboard: ClipboardManager,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val s = items[index]
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    vertical = 2.dp
                ),
            shape = RoundedCornerShape(
                8.dp
            ),
            color = Color.White,
            border = BorderStroke(
                1.dp,
                Color(0xFFE8EAED)
            )
        ) {
            // Clipboard is passed on so the row body can handle copying.
            textEntryContent(s, clipboard)
        }
    }
}
