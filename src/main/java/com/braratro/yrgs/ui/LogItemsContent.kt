/*
 * Draws one CommLog row of a lazy list as a clickable card whose body is drawn by LogCardContent.
 * The row is found by index in items, and tapping it toggles it through the shared expandedLogId
 * state. That state holds a single id, so at most one row is expanded at a time. The expanded row
 * also gets a different container color.
 */
package com.braratro.yrgs.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal class LogItemsContent(
    private val items: List<CommLog>,
    private val expandedLogId: MutableState<Long?>,
    private val clipboard: ClipboardManager
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val log = items[index]
        // A null state matches no id, so no row shows as expanded.
        val isExp = expandedLogId.value == log.id
        // The timestamp is read as epoch milliseconds and shown as 24-hour hours:minutes:seconds
        // in the device locale; a new formatter is built on each recomposition.
        val ts = SimpleDateFormat(
            "HH:mm:ss",
            Locale.getDefault()
        ).format(
            Date(log.timestamp)
        )
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    vertical = 4.dp
                )
                .clickable(
                    // Click handler is rebuilt only when the expanded flag or the entry changes
                    onClick = remember(
                        isExp,
                        log
                    ) {
                        {
                            toggleLogExpanded(
                                isExp,
                                log,
                                expandedLogId
                            )
                        }
                    }
                ),
            shape = RoundedCornerShape(
                8.dp
            ),
            colors = CardDefaults.cardColors(
                containerColor = if (isExp) Color(0xFFE8F0FE) else Color.White
            )
        ) {
            // The body receives the expanded flag, the entry, the formatted time and the
            // clipboard, so it can change with the expanded state.
            with(LogCardContent(
                isExp,
                log,
                ts,
                clipboard
            )) { Content() }
        }
    }
}

/**
 * A tap on the expanded row collapses it; a tap on any other row expands that one instead.
 */
private fun toggleLogExpanded(isExp: Boolean, log: CommLog, expandedLogId: MutableState<Long?>) {
    expandedLogId.value = if (isExp) null else log.id
}
