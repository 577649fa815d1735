/*
 * Chat request: message list, boolean flags defaulting to false, optional nullable genPrompt.
 */
package com.braratro.yrgs.network

data class ChatRequest(
    val messages: List<Message>,
    val stream: Boolean = false,
    val enhanced: Boolean = false,
    val search: Boolean = false,
    val webGen: Boolean = false,
    val genPrompt: String? = null
)
