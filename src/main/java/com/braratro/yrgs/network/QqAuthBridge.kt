/*
 * Wraps the Tencent SDK's QQ sign-in flow in one shared object. Call init first to create the
 * shared Tencent instance; login then stores the caller's callback and starts server-side
 * authorization. The hosting Activity forwards its results through handleResult to one shared
 * listener. That listener takes and clears the callback and validates the JSON. It stores the
 * openid and token on the SDK and fetches the nickname and avatar before reporting a QqResult;
 * errors report a message and a cancel reports two nulls.
 */
package com.braratro.yrgs.network

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.tencent.open.utils.HttpUtils
import com.tencent.tauth.IRequestListener
import com.tencent.tauth.IUiListener
import com.tencent.tauth.Tencent
import com.tencent.tauth.UiError
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.net.MalformedURLException
import java.net.SocketTimeoutException

/**
 * QQ 登录工具类 —— Activity 转发 + IUiListener 全回调。
 */
object QqAuthBridge {

    private const val TAG = "QqAuthBridge"

    /**
     * Created once by init; while it is null, login reports an error and isQqInstalled returns
     * false.
     */
    @Volatile private var tencent: Tencent? = null
    /**
     * Set by login, then read and cleared by each terminal listener event. A second login before a
     * result arrives replaces the first caller's callback.
     */
    @Volatile private var pendingCallback: ((QqResult?, String?) -> Unit)? = null

    const val QQ_APP_ID = "YOUR_QQ_APP_ID"
    private const val QQ_AUTHORITY = "com.braratro.yrgs.fileprovider"

    // ── init ──────────────────────────────────────────
    fun init(ctx: Context) {
        // Repeated init calls do nothing after the first. Passing the application context keeps
        // the singleton from holding the calling Activity.
        if (tencent == null) {
            tencent = Tencent.createInstance(QQ_APP_ID, ctx.applicationContext, QQ_AUTHORITY)
            // 声明用户已同意隐私授权
            Tencent.setIsPermissionGranted(true)
            Log.d(TAG, "Tencent init OK, appId=$QQ_APP_ID, permission granted")
        }
    }

    fun isQqInstalled(activity: Activity): Boolean {
        val has = tencent?.isQQInstalled(activity) ?: false
        Log.d(TAG, "isQQInstalled=$has")
        return has
    }

    // ── 统一回调 ──────────────────────────────────────
    private val uiListener = object : IUiListener {
        override fun onComplete(rawResponse: Any?) {
            Log.d(TAG, "IUiListener.onComplete")
            // Cleared before any work, so a later SDK event finds no callback to invoke again.
            val cb = pendingCallback
            pendingCallback = null

            if (rawResponse == null) {
                cb?.invoke(null, "QQ 授权返回为空")
                return
            }

            try {
                // A response that is not a JSONObject throws here and is reported by the catch
                // below.
                val json = rawResponse as JSONObject
                val ret = json.optInt("ret", -1)
                Log.d(TAG, "JSON ret=$ret")

                // A nonzero or missing ret, which defaults to -1, still counts as success if
                // access_token is present. For example, ret=-1 with no token and a blank msg
                // reports "QQ 授权失败(ret=-1)".
                if (ret != 0 && !json.has("access_token")) {
                    cb?.invoke(null, json.optString("msg").ifBlank { "QQ 授权失败(ret=$ret)" })
                    return
                }

                val openId = json.optString("openid")
                val token = json.optString("access_token")
                val expiresIn = json.optString("expires_in").ifBlank { "0" }

                if (openId.isBlank() || token.isBlank()) {
                    Log.e(TAG, "missing openid or access_token in response")
                    cb?.invoke(null, "QQ 授权信息不完整")
                    return
                }

                // 手动设置 Tencent 内部 token
                tencent?.setOpenId(openId)
                tencent?.setAccessToken(token, expiresIn)

                // 拉取用户信息后再回传结果
                Log.d(TAG, "login success: openId=${openId.take(8)}..., fetching user info")
                // The caller's callback waits for the profile request. A failed profile fetch
                // still yields a QqResult, with an empty nick and avatar.
                fetchQqUserInfo(openId, token) { nick, avatar ->
                    cb?.invoke(QqResult(openId, token, nick, avatar), null)
                }

            } catch (e: Exception) {
                Log.e(TAG, "onComplete parse error", e)
                cb?.invoke(null, e.message ?: "QQ 授权解析失败")
            }
        }

        override fun onError(uiError: UiError?) {
            val code = uiError?.errorCode
            val msg = uiError?.errorMessage
            val detail = uiError?.errorDetail
            Log.e(TAG, "IUiListener.onError: code=$code msg=$msg detail=$detail")
            val cb = pendingCallback
            pendingCallback = null
            // Only the parts that are present are appended. For example, code 100 with message "x"
            // and no detail gives "QQ错误 [100]: x".
            val display = buildString {
                append("QQ错误")
                if (uiError != null && uiError.errorCode != 0) append(" [${uiError.errorCode}]")
                if (uiError != null && !uiError.errorMessage.isNullOrBlank()) append(": ${uiError.errorMessage}")
                if (uiError != null && !uiError.errorDetail.isNullOrBlank()) append(" (${uiError.errorDetail})")
            }
            cb?.invoke(null, display)
        }

        override fun onCancel() {
            Log.d(TAG, "IUiListener.onCancel")
            val cb = pendingCallback
            pendingCallback = null
            // A cancel is signalled by both arguments being null, unlike errors, which carry a
            // message.
            cb?.invoke(null, null)
        }

        override fun onWarning(code: Int) {
            Log.w(TAG, "IUiListener.onWarning: $code")
        }
    }

    // ── 唤起 QQ 授权 ──────────────────────────────────
    fun login(activity: Activity, onResult: (QqResult?, String?) -> Unit) {
        val t = tencent ?: run {
            onResult(null, "QQ SDK 未初始化")
            return
        }

        // Stored before the SDK flow starts, so the listener finds it when handleResult delivers
        // the outcome.
        pendingCallback = onResult

        // 已登录态先登出
        if (t.isSessionValid()) {
            Log.d(TAG, "session valid, logout first")
            t.logout(activity)
        }

        // The result arrives later through uiListener, not through this return value.
        val ret = t.loginServerSide(activity, "all", uiListener)
        Log.d(TAG, "loginServerSide returned=$ret, waiting for IUiListener callback")
    }

    // ── onActivityResult: Activity 直接转发 ────────────
    fun handleResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.d(TAG, "handleResult req=$requestCode res=$resultCode hasData=${data != null}")
        // Passes the same uiListener that login registered, so the stored callback receives the
        // outcome.
        Tencent.onActivityResultData(requestCode, resultCode, data, uiListener)
    }

    /**
     * True only for these three request codes. The host Activity can use it to decide which
     * results to forward to handleResult.
     */
    fun isLoginRequest(requestCode: Int): Boolean {
        return requestCode == 11101
            || requestCode == 10100
            || requestCode == 10102
    }

    // ── 内部：拉取 QQ 用户信息 ──
    private fun fetchQqUserInfo(openId: String, token: String, cb: (nick: String, avatar: String) -> Unit) {
        // Any failure, including an exception while starting the request, ends in cb with two
        // empty strings.
        try {
            val t = tencent ?: run { cb("", ""); return }
            val bundle = Bundle()
            t.requestAsync("user/get_simple_userinfo", bundle, "GET", object : IRequestListener {
                override fun onComplete(response: JSONObject?) {
                    try {
                        // optInt defaults to 0 here, so a response without ret is treated as a
                        // success.
                        if (response != null && response.optInt("ret") == 0) {
                            cb(
                                response.optString("nickname", ""),
                                response.optString("figureurl_qq_2", "")
                            )
                        } else cb("", "")
                    } catch (e: Exception) { Log.e(TAG, "parse user info", e); cb("", "") }
                }
                override fun onIOException(e: IOException?) { Log.e(TAG, "io err"); cb("", "") }
                override fun onHttpStatusException(e: HttpUtils.HttpStatusException?) { Log.e(TAG, "http err"); cb("", "") }
                override fun onNetworkUnavailableException(e: HttpUtils.NetworkUnavailableException?) { Log.e(TAG, "no net"); cb("", "") }
                override fun onSocketTimeoutException(e: SocketTimeoutException?) { Log.e(TAG, "timeout"); cb("", "") }
                override fun onMalformedURLException(e: MalformedURLException?) { Log.e(TAG, "bad url"); cb("", "") }
                override fun onJSONException(e: JSONException?) { Log.e(TAG, "json err"); cb("", "") }
                override fun onUnknowException(e: Exception?) { Log.e(TAG, "unk err"); cb("", "") }
            })
        } catch (e: Exception) { Log.e(TAG, "fetchQqUserInfo", e); cb("", "") }
    }
}
