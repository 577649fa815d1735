/*
 * Records one request JSON with its response text, time and optional error.
 */
package com.braratro.yrgs.ui

data class CommLog(
    val id: Long,
    val requestJson: String,
    val responseContent: String,
    val timestamp: Long,
    val error: String? = null
)
