/*
 * One typed content part carrying optional text or optional image_url.
 */
package com.braratro.yrgs.network

data class ContentPart(
    val type: String,
    val text: String? = null,
    val image_url: ImageUrl? = null
)
