/*
 * Caches the device's Android ID for global access once init has run.
 */
package com.braratro.yrgs.ui

import android.content.Context
import android.provider.Settings

object DeviceHelper {
    /**
     * Reading this before init throws UninitializedPropertyAccessException.
     */
    lateinit var deviceId: String
    fun init(ctx: Context) {
        deviceId = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID)
    }
}
