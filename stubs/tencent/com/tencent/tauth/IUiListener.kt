// Stand-in for the Tencent QQ SDK's UI callback interface (SDK not served here).
package com.tencent.tauth

interface IUiListener {
    fun onComplete(response: Any?)
    fun onError(error: UiError?)
    fun onCancel()
    fun onWarning(code: Int)
}
