/*
 * Partial content for Choice.delta; content is null when not given.
 */
package com.braratro.yrgs.network

data class DeltaContent(
    val content: String? = null
)
