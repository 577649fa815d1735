// Stand-in for the Tencent QQ SDK's sign-in entry point (the SDK is not served by any registry
// reached here). Only the members that QqAuthBridge calls. loginServerSide starts QQ's
// authorisation activity for a result; whoever plays QQ answers that result, and
// onActivityResultData turns the returned intent into a listener call.
package com.tencent.tauth

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.tencent.open.utils.HttpUtils
import org.json.JSONObject

class Tencent private constructor(val appId: String) {
    private var openId: String? = null
    private var accessToken: String? = null
    private var expiresAt = 0L
    private var lastResponse: JSONObject? = null

    fun isQQInstalled(context: Context): Boolean =
        context.packageManager.getLaunchIntentForPackage(QQ_PACKAGE) != null

    fun setOpenId(id: String) { openId = id }

    fun setAccessToken(token: String, expiresIn: String) {
        accessToken = token
        expiresAt = System.currentTimeMillis() + (expiresIn.toLongOrNull() ?: 0L) * 1000
    }

    fun isSessionValid(): Boolean = !accessToken.isNullOrBlank() && System.currentTimeMillis() < expiresAt

    fun logout(context: Context) { openId = null; accessToken = null; expiresAt = 0L }

    /** Starts QQ's authorisation screen; its answer comes back through onActivityResultData. */
    fun loginServerSide(activity: Activity, scope: String, listener: IUiListener): Int {
        current = this
        val intent = Intent(ACTION_LOGIN).setPackage(QQ_PACKAGE)
            .putExtra(EXTRA_APP_ID, appId).putExtra(EXTRA_SCOPE, scope)
        @Suppress("DEPRECATION")
        activity.startActivityForResult(intent, REQUEST_LOGIN)
        return 0
    }

    /** Answers from the signed-in session: QQ's profile fields as QQ returned them at login. */
    fun requestAsync(graphPath: String, params: Bundle, httpMethod: String, listener: IRequestListener) {
        val response = lastResponse
        if (!isSessionValid() || response == null) {
            listener.onHttpStatusException(HttpUtils.HttpStatusException("no valid session for $graphPath"))
            return
        }
        listener.onComplete(JSONObject().put("ret", 0)
            .put("nickname", response.optString("nickname"))
            .put("figureurl_qq_2", response.optString("figureurl_qq_2")))
    }

    companion object {
        const val REQUEST_LOGIN = 11101
        const val ACTION_LOGIN = "com.tencent.open.agent.AUTHORIZE"
        const val QQ_PACKAGE = "com.tencent.mobileqq"
        const val EXTRA_APP_ID = "client_id"
        const val EXTRA_SCOPE = "scope"
        /** The JSON text of QQ's answer, in the result intent. */
        const val EXTRA_RESPONSE = "key_response"
        const val EXTRA_ERROR_CODE = "key_error_code"
        const val EXTRA_ERROR_MSG = "key_error_msg"
        const val EXTRA_ERROR_DETAIL = "key_error_detail"

        private var current: Tencent? = null
        private var permissionGranted = false

        fun createInstance(appId: String, context: Context, authorities: String): Tencent = Tencent(appId)

        fun setIsPermissionGranted(granted: Boolean) { permissionGranted = granted }

        /** Returns false for a request code that is not QQ's login. */
        fun onActivityResultData(requestCode: Int, resultCode: Int, data: Intent?, listener: IUiListener): Boolean {
            if (requestCode != REQUEST_LOGIN) return false
            when {
                resultCode == Activity.RESULT_CANCELED || data == null -> listener.onCancel()
                data.hasExtra(EXTRA_ERROR_CODE) -> listener.onError(UiError(
                    data.getIntExtra(EXTRA_ERROR_CODE, -1),
                    data.getStringExtra(EXTRA_ERROR_MSG),
                    data.getStringExtra(EXTRA_ERROR_DETAIL)))
                else -> {
                    val json = JSONObject(data.getStringExtra(EXTRA_RESPONSE) ?: "{}")
                    current?.lastResponse = json
                    listener.onComplete(json)
                }
            }
            return true
        }
    }
}
