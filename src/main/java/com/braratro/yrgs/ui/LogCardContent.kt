/*
 * Renders one communication log entry inside a card column: a header row with the round label and
 * any error text, then either a one-line request preview or, when expanded, full request and
 * response panels, each with a copy button. LogCardContent takes the expand flag, the log, the
 * round text and a clipboard manager at construction and never changes them, so showing the other
 * state means building a new instance. The private composables at the end supply the copy icons
 * and body texts that the expanded layout uses.
 */
package com.braratro.yrgs.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 单个日志卡片的展开/折叠内容：头部（轮次 + 错误信息）、请求体/响应区展开时才展示。
 */
internal class LogCardContent(
    private val isExpanded: Boolean,
    private val log: CommLog,
    private val ts: String,
    private val clipboard: ClipboardManager,
) {
    /**
     * Declared as a member extension on ColumnScope, so a caller needs both this instance and a
     * ColumnScope receiver in scope to call it.
     */
    @Composable
    fun ColumnScope.Content() {
        Column(
            modifier = Modifier.padding(8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Header row: round label + error message
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                Text(text = "轮次 $ts", fontSize = 14.sp, fontWeight = FontWeight.Medium)
                // The error text appears only when log.error is non-null; SpaceBetween places it
                // at the right edge, opposite the round label.
                log.error?.let { err ->
                    Text(text = err, color = Color.Red, fontSize = 12.sp)
                }
            }

            if (!isExpanded) {
                // take(80) caps the preview at 80 characters, so a 500-character request shows its
                // first 80 and a 30-character one shows whole; maxLines = 1 still clips whatever
                // overflows the width.
                Text(
                    text = log.requestJson.take(80),
                    color = Color.Gray,
                    fontSize = 11.sp,
                    fontFamily = FontFamily.Monospace,
                    maxLines = 1
                )
            } else {
                Spacer(modifier = Modifier.height(8.dp))

                // Request section
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(text = "请求 JSON", fontSize = 13.sp, fontWeight = FontWeight.Medium)
                    // Copies the full request JSON, not the 80-character preview shown when
                    // collapsed.
                    IconButton(
                        onClick = { clipboard.setText(AnnotatedString(log.requestJson)) },
                        modifier = Modifier.size(32.dp)
                    ) {
                        requestCopyIcon()
                    }
                }
                // This panel has no height bound or scroll, so a long request makes the card as
                // tall as its text, unlike the response panel below.
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(4.dp),
                    color = Color(0xFFF5F5F5)
                ) { requestBodyContent(log) }

                Spacer(modifier = Modifier.height(8.dp))

                // Response section
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(text = "响应内容", fontSize = 13.sp, fontWeight = FontWeight.Medium)
                    IconButton(
                        onClick = { clipboard.setText(AnnotatedString(log.responseContent)) },
                        modifier = Modifier.size(32.dp)
                    ) {
                        responseCopyIcon()
                    }
                }
                // heightIn comes before verticalScroll, so the visible panel stops at 300 dp while
                // taller response text scrolls inside it; the scroll state is remembered only
                // while this expanded branch stays in composition.
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 300.dp)
                        .verticalScroll(rememberScrollState()),
                    shape = RoundedCornerShape(4.dp),
                    color = Color(0xFFF5F5F5)
                ) { responseBodyContent(log) }
            }
        }
    }
}

/**
 * Both copy icons are identical except for the content description, which screen readers announce
 * to tell the request and response buttons apart.
 */
@Composable
private fun requestCopyIcon() {
    Icon(Icons.Filled.ContentCopy, contentDescription = "复制请求", modifier = Modifier.size(16.dp))
}

@Composable
private fun responseCopyIcon() {
    Icon(Icons.Filled.ContentCopy, contentDescription = "复制响应", modifier = Modifier.size(16.dp))
}

@Composable
private fun requestBodyContent(log: CommLog) {
    // No maxLines is set, so the whole request JSON wraps inside the grey panel.
    Text(text = log.requestJson, fontSize = 11.sp, fontFamily = FontFamily.Monospace, modifier = Modifier.padding(6.dp))
}

@Composable
private fun responseBodyContent(log: CommLog) {
    // An empty response (a failed call) shows a dash rather than an empty box.
    Text(text = log.responseContent.ifEmpty { "—" }, fontSize = 11.sp, fontFamily = FontFamily.Monospace, modifier = Modifier.padding(6.dp))
}
