/*
 * Shows a captcha page in a dialog and passes its verify param back to the caller. The page is
 * built as inline HTML from the scene and certify ids, then loaded into a WebView with JavaScript
 * turned on. Its success callback calls the object registered under the name CaptchaBridge, which
 * forwards the value to onSuccess.
 */
package com.braratro.yrgs.ui

import android.annotation.SuppressLint
import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog

/**
 * Posts work to the UI thread, for callbacks that arrive on other threads.
 */
internal val mainHandler = Handler(Looper.getMainLooper())

/**
 * The captcha provider's page for this scene, in a WebView. The page hands its verify param to
 * CaptchaJsBridge, which passes it on to onSuccess.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun CaptchaDialog(sceneId: String, certifyId: String, onSuccess: (String?) -> Unit, onDismiss: () -> Unit) {
    // The dialog stays on screen for as long as this composable is composed. Success does not
    // close it, so the caller has to stop showing it.
    Dialog(onDismissRequest = onDismiss) {
        AndroidView(
            factory = { ctx ->
                WebView(ctx).apply {
                    // Without JavaScript, the page's init script never runs and the bridge is
                    // never called.
                    settings.javaScriptEnabled = true
                    // This name must match the object the page's success function calls, or the
                    // result is lost.
                    addJavascriptInterface(CaptchaJsBridge { onSuccess(it) }, "CaptchaBridge")
                    // The factory runs only once per AndroidView, so later changes to sceneId or
                    // certifyId do not reload the page. The base URL gives the inline page an
                    // https origin.
                    loadDataWithBaseURL("https://api.example/", captchaPage(sceneId, certifyId), "text/html", "utf-8", null)
                }
            },
            modifier = Modifier.fillMaxWidth().height(420.dp)
        )
    }
}

/**
 * The fail and getInstance callbacks do nothing, so only a successful check reaches the app.
 */
private fun captchaPage(sceneId: String, certifyId: String) = """
<html><head><meta name="viewport" content="width=device-width,initial-scale=1">
<script src="https://o.alicdn.com/captcha-frontend/aliyunCaptcha/AliyunCaptcha.js"></script></head>
<body><div id="captcha-element"></div><button id="captcha-button" hidden></button><script>
initAliyunCaptcha({ SceneId: "$sceneId", prefix: "$certifyId", mode: "embed",
  element: "#captcha-element", button: "#captcha-button",
  success: function (param) { CaptchaBridge.onCaptchaResult(param); },
  fail: function () {}, getInstance: function () {} });
</script></body></html>
"""
