// Stand-in for the Tencent QQ SDK's UI callback interface (SDK not served here).
package com.tencent.tauth

interface IUiListener {
    fun onComplete(rawResponse: Any?)
    fun onError(uiError: UiError?)
    fun onCancel()
    fun onWarning(code: Int)
}
