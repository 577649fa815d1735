// Stand-in for the Tencent QQ SDK's HTTP exception types (SDK not served here).
package com.tencent.open.utils

object HttpUtils {
    class HttpStatusException(message: String) : Exception(message)
    class NetworkUnavailableException(message: String) : Exception(message)
}
