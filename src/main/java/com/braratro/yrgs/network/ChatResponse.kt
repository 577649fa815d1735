package com.braratro.yrgs.network

/**
 * Both id and choices are nullable, so content must tolerate a response with neither.
 */
data class ChatResponse(
    val id: String?,
    val choices: List<Choice>?
) {
    // Text of the first choice; list content is joined, anything else gives ""
    val content: String
        get() = when (val msg = choices?.firstOrNull()?.message?.content) {
            is String -> msg
            is List<*> -> msg.joinToString("") { it.toString() }
            else -> ""
        }
}
