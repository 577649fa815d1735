package com.braratro.yrgs.network

/**
 * The image of a ContentPart, as a URL or a data URI.
 */
data class ImageUrl(
    val url: String
)
