/*
 * Reply to uploadAvatar, holding the avatar string returned by the server.
 */
package com.braratro.yrgs.network

data class AvatarResponse(
    val avatar: String
)
