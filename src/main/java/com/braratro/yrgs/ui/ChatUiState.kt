/*
 * Holds the chat screen's state as one immutable value: messages, draft input, mode toggles, a
 * pending base64 image and logs.
 */
package com.braratro.yrgs.ui

/**
 * Every field has a default, so ChatUiState() is the empty idle state.
 */
data class ChatUiState(
    val messages: List<DisplayMessage> = emptyList(),
    val inputText: String = "",
    val isLoading: Boolean = false,
    val isStreaming: Boolean = false,
    val enhancedMode: Boolean = false,
    val searchMode: Boolean = false,
    val webGenMode: Boolean = false,
    val imageGenMode: Boolean = false,
    val autoSpeak: Boolean = false,
    val pendingImageB64: String? = null,
    val pendingImageMime: String? = null,
    val requestJson: String = "",
    val errorMessage: String? = null,
    val commLogs: List<CommLog> = emptyList(),
    val errorLogs: List<String> = emptyList()
)
