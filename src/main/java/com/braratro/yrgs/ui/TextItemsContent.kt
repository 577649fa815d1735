/*
 * Draws one string row of a lazy list as a white card with a thin border. The text is shown in
 * small monospace type next to a button that copies it to the clipboard. The invoke operator looks
 * up the string by index. It then passes that string and the clipboard manager to
 * textEntryContent, which lays out the row.
 */
package com.braratro.yrgs.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class TextItemsContent(
    private val items: List<String>,
    private val clipboard: ClipboardManager,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // An index outside items throws.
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
            textEntryContent(s, clipboard)
        }
    }
}

@Composable
private fun textEntryContent(s: String, clipboard: ClipboardManager) {
    // Only start padding is set, so the copy button sits at the end edge; the text takes weight
    // 1f, so long strings wrap in the width left beside the 32dp button.
    Row(modifier = Modifier.padding(start = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(text = s, fontSize = 12.sp, fontFamily = FontFamily.Monospace, modifier = Modifier.weight(1f))
        // Copies the whole string, wrapped in an AnnotatedString as setText takes.
        IconButton(onClick = { clipboard.setText(AnnotatedString(s)) }, modifier = Modifier.size(32.dp)) {
            Icon(Icons.Filled.ContentCopy, contentDescription = "复制", modifier = Modifier.size(16.dp))
        }
    }
}
