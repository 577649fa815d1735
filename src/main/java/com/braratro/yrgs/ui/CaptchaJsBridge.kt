package com.braratro.yrgs.ui

import android.webkit.JavascriptInterface

class CaptchaJsBridge(private val cb: (String) -> Unit) {
    @JavascriptInterface
    fun onCaptchaResult(param: String) {
        val len: Int = param.length
        // Only the length and first 80 characters are logged; cb still receives the full value.
        val prefix: String = param.take(80)
        android.util.Log.d("CaptchaBridge", "len=$len v=$prefix")
        // Called on a JavaScript thread; hand the result over to the main thread.
        mainHandler.post { cb(param) }
    }
}
