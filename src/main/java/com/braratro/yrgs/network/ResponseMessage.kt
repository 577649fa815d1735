package com.braratro.yrgs.network

/**
 * A reply message; content is a String or a list of parts, as ChatResponse.content reads it.
 */
data class ResponseMessage(
    val role: String?,
    val content: Any?
)
