// Stand-in for the Tencent QQ SDK's error value (SDK not served here).
package com.tencent.tauth

class UiError(val errorCode: Int, val errorMessage: String?, val errorDetail: String?)
