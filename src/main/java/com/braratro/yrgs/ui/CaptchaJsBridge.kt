package com.braratro.yrgs.ui

import android.util.Log
import android.webkit.JavascriptInterface

class CaptchaJsBridge(private val cb: (String) -> Unit) {
    @JavascriptInterface
    fun onCaptchaResult(param: String) {
        val len = param.length
        // Only the length and first 80 characters are logged; cb still receives the full value.
        val prefix = param.take(80)
        Log.d("CaptchaBridge", "len=$len v=$prefix")
        // Called on a JavaScript thread; hand the result over to the main thread.
        mainHandler.post { cb(param) }
    }
}
