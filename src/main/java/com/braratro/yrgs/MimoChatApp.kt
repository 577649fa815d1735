/*
 * At process start, token storage is set up first and then text-to-speech, and any exception from
 * the text-to-speech setup is ignored.
 */
package com.braratro.yrgs

import android.app.Application
import com.braratro.yrgs.data.TokenManager
import com.braratro.yrgs.data.TtsManager

class MimoChatApp : Application() {
  override fun onCreate() {
    super.onCreate()
    TokenManager.init(this)
    try { TtsManager.init(this) } catch (_: Exception) { }
  }
}
