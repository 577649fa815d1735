/*
 * Request body for uploadAvatar, carrying the image as a Base64 string.
 */
package com.braratro.yrgs.network

data class AvatarUpload(
    val avatar_base64: String
)
