/*
 * Drives the login and registration screen through one immutable LoginUiState snapshot, published
 * as a read-only StateFlow and replaced wholesale with copy() on every change. Input handlers only
 * update fields, while the action methods (password login, SMS login, registration, QQ login)
 * first check the current snapshot synchronously, then launch a coroutine in viewModelScope. That
 * coroutine raises loading, calls the Retrofit api and treats a non-null token as success. On
 * success it stores the token, admin flag and username in TokenManager and invokes the caller's
 * onSuccess; otherwise it writes a message into error. Sending an SMS code starts a 60-second
 * countdown, and captcha settings are fetched once when the view model is created.
 */
package com.braratro.yrgs.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.braratro.yrgs.data.TokenManager
import com.braratro.yrgs.network.LoginRequest
import com.braratro.yrgs.network.LoginSmsRequest
import com.braratro.yrgs.network.QqLoginRequest
import com.braratro.yrgs.network.QqResult
import com.braratro.yrgs.network.RegisterRequest
import com.braratro.yrgs.network.RetrofitClient
import com.braratro.yrgs.network.SendSmsRequest

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

import org.json.JSONObject

import retrofit2.HttpException

/**
 * Holds all form input plus UI flags; countdown is the seconds left before another SMS may be
 * sent, and captchaPrefix/captchaScene stay empty until the server config arrives.
 */
data class LoginUiState(
    val username: String              = "",
    val password: String              = "",
    val phone: String                 = "",
    val smsCode: String               = "",
    val qqOpenId: String              = "",
    val qqNick: String                = "",
    val qqAvatarUrl: String           = "",
    val loading: Boolean              = false,
    val error: String?                = null,
    val isRegisterMode: Boolean       = false,   // false = 登录，true = 注册
    val agreedPrivacy: Boolean        = false,
    val loginMode: String             = "sms",
    val countdown: Int                = 0,
    val captchaPrefix: String         = "",
    val captchaScene: String          = ""
)

class LoginViewModel : ViewModel() {
    private val api = RetrofitClient.instance
    /**
     * Every mutation assigns a fresh copy of the whole state, so collectors always receive a
     * complete, consistent snapshot.
     */
    private val _state = MutableStateFlow(LoginUiState())
    val state = _state.asStateFlow()
    /**
     * Kept so that a new countdown can cancel the one still running instead of two loops writing
     * countdown at once.
     */
    private var countdownJob: Job? = null

    /**
     * Runs once per view model instance, before any screen interaction.
     */
    init { fetchCaptchaConfig() }

    fun onUsernameChange(v: String)   { _state.value = _state.value.copy(username     = v) }
    fun onPasswordChange(v: String)   { _state.value = _state.value.copy(password     = v) }
    fun onPhoneChange(v: String)      { _state.value = _state.value.copy(phone        = v) }
    fun onSmsCodeChange(v: String)    { _state.value = _state.value.copy(smsCode      = v) }
    /**
     * Only openId, nickname and avatar are kept; the QQ access token is not stored in state, and
     * register later sends qqOpenId as the qq field.
     */
    fun setQqResult(r: QqResult)      { _state.value = _state.value.copy(
        qqOpenId = r.openId, qqNick = r.nick, qqAvatarUrl = r.avatarUrl
    )}
    fun toggleAgreed()                { _state.value = _state.value.copy(agreedPrivacy = !_state.value.agreedPrivacy) }
    fun toggleMode()                  { _state.value = _state.value.copy(isRegisterMode = !_state.value.isRegisterMode) }
    fun setLoginMode(m: String)       { _state.value = _state.value.copy(loginMode      = m) }

    /** 解析 HTTP 错误响应，提取 body 里的 error 字段 */
    private fun parseHttpError(e: Exception, fallback: String): String {
        // Only HTTP error responses are inspected; network or parsing exceptions go straight to
        // the fallback message.
        if (e is HttpException) {
            try {
                // An empty or non-JSON body makes JSONObject throw, which the catch below turns
                // into the fallback; e.g. body {"error":"x"} yields "x", while {"error":""} yields
                // the fallback.
                val body = e.response()?.errorBody()?.string() ?: ""
                val json = JSONObject(body)
                val err  = json.optString("error", "")
                if (err.isNotBlank()) return err
            } catch (_: Exception) {}
        }
        return fallback
    }

    private fun fetchCaptchaConfig() {
        viewModelScope.launch {
            try {
                val cfg = api.getCaptchaConfig()
                // On failure nothing is changed, so the captcha fields remain empty strings.
                _state.value = _state.value.copy(captchaPrefix = cfg.prefix, captchaScene = cfg.scene)
            } catch (_: Exception) { /* 非关键错误 */ }
        }
    }

    private fun startCountdown() {
        countdownJob?.cancel()
        // Set to 60 immediately so the UI reflects the cooldown before the first tick.
        _state.value = _state.value.copy(countdown = 60)
        countdownJob = viewModelScope.launch {
            repeat(60) { i ->
                delay(1000)
                // Trace: i = 0 after one second gives 59, and i = 59 after sixty seconds gives 0,
                // ending the cooldown.
                _state.value = _state.value.copy(countdown = 59 - i)
            }
        }
    }

    /** 注册时发送短信验证码 */
    fun sendRegSms(captchaVerifyParam: String) {
        // The phone number is read from this snapshot, so edits made after the call do not affect
        // the request.
        val s = _state.value
        // Requires exactly 11 digits beginning with 1: "13800138000" passes, while "2380013800" or
        // a 10-digit number is rejected without any network call.
        if (s.phone.isBlank() || !s.phone.matches(Regex("^1\\d{10}$"))) {
            _state.value = s.copy(error = "请输入正确手机号")
            return
        }
        viewModelScope.launch {
            // Clearing error here hides a stale message while the request is in flight.
            _state.value = _state.value.copy(loading = true, error = null)
            try {
                val resp = api.sendRegSms(SendSmsRequest(phone = s.phone, captchaVerifyParam = captchaVerifyParam))
                // A response carrying an error counts as failure even without an HTTP exception,
                // and the countdown starts only when error is null.
                if (resp.error != null) _state.value = _state.value.copy(error = resp.error)
                else { startCountdown(); _state.value = _state.value.copy(error = null) }
            } catch (e: Exception) {
                _state.value = _state.value.copy(error = parseHttpError(e, "发送失败"))
            } finally { _state.value = _state.value.copy(loading = false) }
        }
    }

    // 登录页发送登录验证码
    fun sendLoginSms(captchaVerifyParam: String) {
        // Same flow as sendRegSms, differing only in the endpoint it calls.
        val s = _state.value
        if (s.phone.isBlank() || !s.phone.matches(Regex("^1\\d{10}$"))) {
            _state.value = s.copy(error = "请输入正确手机号")
            return
        }
        viewModelScope.launch {
            _state.value = _state.value.copy(loading = true, error = null)
            try {
                val resp = api.sendLoginSms(SendSmsRequest(phone = s.phone, captchaVerifyParam = captchaVerifyParam))
                if (resp.error != null) _state.value = _state.value.copy(error = resp.error)
                else { startCountdown(); _state.value = _state.value.copy(error = null) }
            } catch (e: Exception) {
                _state.value = _state.value.copy(error = parseHttpError(e, "发送失败"))
            } finally { _state.value = _state.value.copy(loading = false) }
        }
    }

    fun login(onSuccess: () -> Unit) {
        val s = _state.value
        // A non-blank username wins over the phone: username "" with phone "13800138000" logs in
        // as the phone number.
        val account = s.username.ifBlank { s.phone }
        if (account.isBlank()) { _state.value = s.copy(error = "请输入账号或手机号"); return }
        if (s.password.isBlank()) { _state.value = s.copy(error = "请输入密码"); return }
        // The checks run in this order, so only the first failing rule's message is shown.
        if (!s.agreedPrivacy) { _state.value = s.copy(error = "请先阅读并同意隐私协议"); return }
        viewModelScope.launch {
            _state.value = _state.value.copy(loading = true, error = null)
            try {
                val resp = api.login(LoginRequest(account, s.password))
                // Success is decided solely by the presence of a token; resp.error is consulted
                // only when it is absent.
                if (resp.token != null) {
                    TokenManager.setToken(resp.token)
                    TokenManager.isAdmin = resp.isAdmin ?: false
                    TokenManager.setUsername(resp.user?.username ?: account)
                    // Called inside the coroutine, before the finally block resets loading.
                    onSuccess()
                } else _state.value = _state.value.copy(error = resp.error ?: "账号或密码错误")
            } catch (e: Exception) {
                _state.value = _state.value.copy(error = parseHttpError(e, "账号或密码错误"))
            } finally { _state.value = _state.value.copy(loading = false) }
        }
    }

    /** 验证码登录：phone + smsCode */
    fun loginSms(onSuccess: () -> Unit) {
        val s = _state.value
        if (s.phone.isBlank() || !s.phone.matches(Regex("^1\\d{10}$"))) {
            _state.value = s.copy(error = "请输入正确手机号"); return
        }
        if (s.smsCode.isBlank()) { _state.value = s.copy(error = "请输入验证码"); return }
        if (!s.agreedPrivacy) { _state.value = s.copy(error = "请先阅读并同意隐私协议"); return }
        viewModelScope.launch {
            _state.value = _state.value.copy(loading = true, error = null)
            try {
                // The phone number is sent as the account field together with the typed code.
                val resp = api.loginSms(LoginSmsRequest(account = s.phone, smsCode = s.smsCode))
                if (resp.token != null) {
                    TokenManager.setToken(resp.token)
                    TokenManager.isAdmin = resp.isAdmin ?: false
                    // Falls back to an empty username when the response has no user.
                    TokenManager.setUsername(resp.user?.username ?: "")
                    onSuccess()
                } else _state.value = _state.value.copy(error = resp.error ?: "验证码登录失败")
            } catch (e: Exception) {
                _state.value = _state.value.copy(error = parseHttpError(e, "验证码登录失败"))
            } finally { _state.value = _state.value.copy(loading = false) }
        }
    }

    fun register(onSuccess: () -> Unit) {
        val s = _state.value
        if (s.username.isBlank()) { _state.value = s.copy(error = "请输入账号"); return }
        // Rejects any non-digit character, e.g. "abc123"; the empty case was already caught by the
        // blank check above.
        if (!s.username.all { it.isDigit() }) { _state.value = s.copy(error = "账号必须是纯数字"); return }
        // Counts characters, so "12345" fails and "123456" passes.
        if (s.password.length < 6) { _state.value = s.copy(error = "密码至少6个字符"); return }
        // QQ openId 必须有
        if (s.qqOpenId.isBlank()) { _state.value = s.copy(error = "请先绑定QQ授权"); return }
        // 手机号必填
        if (s.phone.isBlank() || !s.phone.matches(Regex("^1\\d{10}$"))) {
            _state.value = s.copy(error = "请输入正确手机号"); return
        }
        // 验证码必填
        if (s.smsCode.isBlank()) { _state.value = s.copy(error = "请发送并输入短信验证码"); return }
        if (!s.agreedPrivacy) { _state.value = s.copy(error = "请先阅读并同意隐私协议"); return }
        viewModelScope.launch {
            _state.value = _state.value.copy(loading = true, error = null)
            try {
                // Every field comes from the snapshot taken when register was called, plus the
                // device id.
                val resp = api.register(RegisterRequest(
                    username     = s.username,
                    password     = s.password,
                    qq           = s.qqOpenId,
                    phone        = s.phone,
                    smsCode      = s.smsCode,
                    deviceId     = DeviceHelper.deviceId
                ))
                if (resp.token != null) {
                    TokenManager.setToken(resp.token)
                    TokenManager.isAdmin = resp.isAdmin ?: false
                    // Stores the username typed in the form, not one from the response.
                    TokenManager.setUsername(s.username)
                    onSuccess()
                } else _state.value = _state.value.copy(error = resp.error ?: "注册失败")
            } catch (e: Exception) {
                // For non-HTTP failures the exception message is shown if present, before the
                // generic text.
                _state.value = _state.value.copy(error = parseHttpError(e, e.message ?: "注册失败"))
            } finally { _state.value = _state.value.copy(loading = false) }
        }
    }

    /**
     * Sends the QQ result directly without local checks; loading is cleared only in the failure
     * branches, so after success it stays true.
     */
    fun qqLogin(result: QqResult, onSuccess: () -> Unit) {
        viewModelScope.launch {
            _state.value = _state.value.copy(loading = true, error = null)
            try {
                val resp = api.qqLogin(QqLoginRequest(
                    qqOpenId     = result.openId,
                    accessToken  = result.accessToken,
                    deviceId     = DeviceHelper.deviceId,
                    nickname     = result.nick
                ))
                if (resp.token != null) {
                    TokenManager.setToken(resp.token)
                    TokenManager.isAdmin = resp.isAdmin ?: false
                    // Falls back to the QQ nickname when the server returns no user.
                    TokenManager.setUsername(resp.user?.username ?: result.nick)
                    onSuccess()
                } else _state.value = _state.value.copy(loading = false, error = resp.error ?: "QQ登录失败")
            } catch (e: Exception) {
                _state.value = _state.value.copy(loading = false, error = parseHttpError(e, e.message ?: "QQ登录失败"))
            }
        }
    }

    /**
     * Lets the screen show its own messages through the same error field the actions use.
     */
    fun setError(e: String)  { _state.value = _state.value.copy(error = e) }
    fun clearError()         { _state.value = _state.value.copy(error = null) }
}
