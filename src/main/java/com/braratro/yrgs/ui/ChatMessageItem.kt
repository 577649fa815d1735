/*
 * Renders one chat list entry, choosing a preview card or a message bubble.
 */
package com.braratro.yrgs.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
internal fun LazyItemScope.ChatMessageItem(items: List<Any?>, index: Int, viewModel: ChatViewModel) {
    val msg = items[index] as DisplayMessage
    // Group 1 is the bare link with a path of 4 to 6 lowercase letters or digits; only the first
    // match is used.
    val previewRegex = Regex("""\[预览\]\((http://webgen\.example/[a-z0-9]{4,6})\)""")
    val previewMatch = previewRegex.find(msg.content)
    if (msg.role == "assistant" && previewMatch != null) {
        WebGenResultCard(previewMatch.groupValues[1])
    } else {
        MessageBubble(msg, remember(viewModel) { FollowUpInputHandler(viewModel) })
    }
}
