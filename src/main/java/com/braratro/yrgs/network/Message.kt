package com.braratro.yrgs.network

/**
 * Because content is typed Any, nothing stops types other than the two noted.
 */
data class Message(
    val role: String,
    val content: Any   // 可以是 String 或 List<ContentPart>
)
