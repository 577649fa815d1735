/*
 * Profile changes: only nickname and signature, each nullable, default null.
 */
package com.braratro.yrgs.network

data class ProfileUpdate(
    val nickname: String? = null,
    val signature: String? = null
)
