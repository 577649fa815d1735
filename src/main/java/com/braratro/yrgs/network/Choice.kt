/*
 * Response choice; ChatResponse.content reads only the first choice's message.
 */
package com.braratro.yrgs.network

data class Choice(
    val index: Int,
    val message: ResponseMessage?,
    val delta: DeltaContent? = null
)
