package com.braratro.yrgs.network

/**
 * Both id and choices are nullable, so content must tolerate a response with neither.
 */
data class ChatResponse(
    val id: String?,
    val choices: List<Choice>?
) {
    // Text of the first choice; the text of list parts is joined, anything else gives ""
    val content: String
        get() = when (val msg = choices?.firstOrNull()?.message?.content) {
            is String -> msg
            is List<*> -> msg.joinToString("") { (it as? Map<*, *>)?.get("text") as? String ?: "" }
            else -> ""
        }
}
