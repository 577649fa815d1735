/*
 * Draws the sign-in and sign-up form from the LoginViewModel state flow and sends every user
 * action back to that view model. Which fields appear depends only on isRegisterMode and on
 * loginMode, which is either "password" or "sms". Sending an SMS code takes two steps: the send
 * button records a purpose tag in local state, and the CaptchaDialog ticket callback turns that
 * tag into sendRegSms or sendLoginSms. QQ sign-in goes through doQqLogin, which hands QqAuthBridge
 * the hosting Activity. Success reaches the caller only through the onLoginSuccess callback, which
 * is passed into the view model.
 */
package com.braratro.yrgs.ui

import android.app.Activity
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.braratro.yrgs.network.QqAuthBridge

/**
 * Accent colour shared by the tabs, the focused borders, the filled buttons, the checkbox and the
 * privacy link.
 */
private val Blue500 = Color(0xFF1A73E8)

/**
 * Stateless apart from two dialog flags; all form data lives in the view model, and every edit
 * goes back through its on…Change methods.
 */
@Composable
fun LoginScreen(onLoginSuccess: () -> Unit, viewModel: LoginViewModel = viewModel()) {
    // Kept as a State instead of being unwrapped, so each read of ui.value happens during
    // composition and triggers recomposition. doQqLogin also receives this State, so it reads the
    // mode at the moment the QQ result arrives.
    val ui = viewModel.state.collectAsState()
    val ctx = LocalContext.current
    // null means no captcha is pending; "reg" or "login" records which SMS request the captcha
    // ticket should unlock. This value is screen-local and is never stored in the view model.
    var showCaptcha by remember { mutableStateOf<String?>(null) }
    var showPrivacy by remember { mutableStateOf(false) }

    // 进入页面时初始化设备信息
    LaunchedEffect(Unit) {
        // The Unit key makes this run once when the screen enters composition, not on each
        // recomposition.
        DeviceHelper.init(ctx)
    }

    // 弹出安全验证码
    if (showCaptcha != null && ui.value.captchaPrefix.isNotBlank()) {
        CaptchaDialog(
            sceneId = ui.value.captchaScene,
            certifyId = ui.value.captchaPrefix,
            onSuccess = { ticket ->
                if (ticket.isNullOrBlank()) {
                    viewModel.setError("安全验证未通过")
                } else {
                    // Only the two known tags send a request; any other value falls through and
                    // nothing is sent.
                    when (showCaptcha) {
                        "reg" -> viewModel.sendRegSms(ticket)
                        "login" -> viewModel.sendLoginSms(ticket)
                    }
                }
                showCaptcha = null
            },
            onDismiss = { showCaptcha = null }
        )
    }

    // Vertical scrolling keeps the lower fields and the main button reachable when the form is
    // taller than the screen.
    Column(
        modifier = Modifier.fillMaxSize().background(Color.White).padding(horizontal = 32.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("Gus", fontSize = 32.sp, color = Color.Black, fontWeight = FontWeight.Bold)
        Text("你的 AI 智能助手", fontSize = 14.sp, color = Color.Gray)
        Spacer(Modifier.height(24.dp))

        // 登录模式：QQ 在密码输入框上方
        if (!ui.value.isRegisterMode) {
            // Disabled while loading, so a second QQ flow can't start during a pending request.
            OutlinedButton(onClick = {
                doQqLogin(viewModel, ctx, onLoginSuccess, ui)
            }, modifier = Modifier.fillMaxWidth().height(46.dp),
                enabled = !ui.value.loading,
                shape = RoundedCornerShape(12.dp)
            ) {
                Text("QQ登录", fontSize = 14.sp)
            }
            Spacer(Modifier.height(8.dp))

            HorizontalDivider(Modifier.padding(vertical = 4.dp))

            // 密码 / 短信 模式切换
            Spacer(Modifier.height(8.dp))
            // Any loginMode other than "sms" puts the indicator on the first tab. Each Tab's own
            // selected flag still compares against its exact string.
            TabRow(
                selectedTabIndex = if (ui.value.loginMode == "sms") 1 else 0,
                modifier = Modifier.fillMaxWidth(),
                containerColor = Color.White,
                contentColor = Blue500
            ) {
                Tab(selected = ui.value.loginMode == "password",
                    onClick = { viewModel.setLoginMode("password") }) {
                    Text("密码登录", modifier = Modifier.padding(12.dp),
                        color = if (ui.value.loginMode == "password") Blue500 else Color.Gray, fontSize = 14.sp)
                }
                Tab(selected = ui.value.loginMode == "sms",
                    onClick = { viewModel.setLoginMode("sms") }) {
                    Text("验证码登录", modifier = Modifier.padding(12.dp),
                        color = if (ui.value.loginMode == "sms") Blue500 else Color.Gray, fontSize = 14.sp)
                }
            }
            Spacer(Modifier.height(12.dp))
        }

        // 账号输入（注册 / 密码模式）
        if (ui.value.isRegisterMode || ui.value.loginMode == "password") {
            OutlinedTextField(
                value = ui.value.username, onValueChange = viewModel::onUsernameChange,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                label = { Text(if (ui.value.isRegisterMode) "账号（纯数字）" else "账号/手机号") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Next),
                singleLine = true,
                colors = OutlinedTextFieldDefaults.colors(focusedContainerColor = Color.White, unfocusedContainerColor = Color.White, focusedBorderColor = Blue500, unfocusedBorderColor = Color(0xFFE0E0E0)),
            )
            Spacer(Modifier.height(12.dp))
        }

        // QQ 授权按钮（注册时）
        if (ui.value.isRegisterMode) {
            OutlinedButton(onClick = {
                doQqLogin(viewModel, ctx, onLoginSuccess, ui)
            }, modifier = Modifier.fillMaxWidth().height(46.dp),
                enabled = !ui.value.loading,
                shape = RoundedCornerShape(12.dp)
            ) {
                Text(if (ui.value.qqOpenId.isBlank()) "🔐 绑定QQ授权" else "✅ QQ已授权", fontSize = 14.sp)
            }
            Spacer(Modifier.height(12.dp))
        }

        // 手机号输入（注册 / 验证码模式）
        if (ui.value.isRegisterMode || ui.value.loginMode == "sms") {
            // IntrinsicSize.Min on the row, together with fillMaxHeight on both children, makes
            // the button exactly as tall as the text field.
            Row(modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                OutlinedTextField(
                    value = ui.value.phone, onValueChange = viewModel::onPhoneChange,
                    modifier = Modifier.weight(1f).fillMaxHeight(),
                    shape = RoundedCornerShape(12.dp),
                    label = { Text("手机号") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone, imeAction = ImeAction.Next),
                    singleLine = true,
                    colors = OutlinedTextFieldDefaults.colors(focusedContainerColor = Color.White, unfocusedContainerColor = Color.White, focusedBorderColor = Blue500, unfocusedBorderColor = Color(0xFFE0E0E0)),
                )
                // Tapping only clears the error and sets the purpose tag; the SMS request itself
                // waits for a successful captcha. Register mode takes priority over loginMode when
                // the tag is chosen.
                Button(
                    onClick = {
                        viewModel.clearError()
                        showCaptcha = if (ui.value.isRegisterMode) "reg" else "login"
                    },
                    modifier = Modifier.fillMaxHeight(),
                    enabled = ui.value.countdown == 0 && !ui.value.loading,
                    shape = RoundedCornerShape(12.dp), colors = ButtonDefaults.buttonColors(containerColor = Blue500)
                ) { Text(if (ui.value.countdown > 0) "${ui.value.countdown}s" else "发送验证码", fontSize = 12.sp, maxLines = 1) }
            }
            Spacer(Modifier.height(12.dp))
        }

        // 验证码输入
        if (ui.value.isRegisterMode || ui.value.loginMode == "sms") {
            OutlinedTextField(
                value = ui.value.smsCode, onValueChange = viewModel::onSmsCodeChange,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                label = { Text("验证码") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done),
                singleLine = true,
                colors = OutlinedTextFieldDefaults.colors(focusedContainerColor = Color.White, unfocusedContainerColor = Color.White, focusedBorderColor = Blue500, unfocusedBorderColor = Color(0xFFE0E0E0)),
            )
            Spacer(Modifier.height(12.dp))
        }

        // 密码输入（注册 / 密码模式）
        if (ui.value.isRegisterMode || ui.value.loginMode == "password") {
            // Masked with PasswordVisualTransformation. Only the border colours are set, so the
            // container keeps the theme default, unlike the other fields.
            OutlinedTextField(
                value = ui.value.password, onValueChange = viewModel::onPasswordChange,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                label = { Text("密码") }, visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
                singleLine = true,
                colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = Blue500, unfocusedBorderColor = Color(0xFFE0E0E0)),
            )
            Spacer(Modifier.height(12.dp))
        }

        // 错误
        ui.value.error?.let {
            Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            Spacer(Modifier.height(8.dp))
        }

        // 协议勾选
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            // The new checked value is ignored; toggleAgreed flips the flag in the view model, and
            // the checkbox reads agreedPrivacy back from state.
            Checkbox(checked = ui.value.agreedPrivacy, onCheckedChange = { viewModel.toggleAgreed() },
                colors = CheckboxDefaults.colors(checkedColor = Blue500))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("我已阅读并同意", fontSize = 12.sp, color = Color.Gray)
                TextButton(onClick = { showPrivacy = true }, contentPadding = PaddingValues(horizontal = 2.dp, vertical = 0.dp)) {
                    Text("《隐私协议》", fontSize = 12.sp, color = Blue500)
                }
            }
        }

        // Screen-local flag. Closing or confirming the dialog only hides it and leaves
        // agreedPrivacy unchanged.
        if (showPrivacy) {
            AlertDialog(onDismissRequest = { showPrivacy = false },
                confirmButton = { TextButton(onClick = { showPrivacy = false }) { Text("我已阅读") } },
                title = { Text("隐私协议") },
                text = { Text(
                    "【Gus 隐私协议】\n\n" +
                    "Gus 是一款 AI 智能助手应用，我们尊重并保护您的个人隐私。\n\n" +
                    "一、数据收集\n" +
                    "1. 基础信息：手机号（通过短信验证码登录），用于账号识别与安全验证。\n" +
                    "2. 第三方授权信息：若您选择 QQ 授权登录，腾讯将向我们返回您的 QQ 昵称、头像及唯一标识（OpenID），用于关联您的账号与聊天记录。我们不会获取您的 QQ 密码或好友列表。\n" +
                    "3. 设备标识：手机 IMEI 及人脸识别凭证，用于设备绑定与安全防护。\n" +
                    "4. 聊天数据：您与 Gus 的对话内容将存储于我们的服务器，用于智能推荐与内容生成。仅您本人可查看，管理员仅在对账模块聚合展示与您 QQ 关联的账单信息。\n\n" +
                    "二、数据使用\n" +
                    "• 以上信息仅用于实现应用功能（登录、对话、保存画作/音乐）\n" +
                    "• 我们不会将您的数据出售或出租给任何第三方\n" +
                    "• 我们不会在未经您同意的情况下向第三方分享个人信息\n\n" +
                    "三、数据安全\n" +
                    "• 所有数据传输使用 HTTPS 加密\n" +
                    "• 登录凭证存储在您设备的本地加密存储中\n" +
                    "• 聊天记录仅保存在本地设备，不上传服务器\n\n" +
                    "四、权限说明\n" +
                    "• 网络：用于网络数据交互与人脸识别服务\n" +
                    "• 存储：用于保存您授权的文件（如生成的画作）\n" +
                    "• 设备信息：用于设备安全认证\n" +
                    "• 摄像头：用于人脸验证，获取的图像将加密传输用于身份核验\n" +
                    "• 应用列表：用于判断您的设备是否安装了微信或 QQ，以提供相应的登录方式\n\n" +
                    "五、数据删除\n" +
                    "您可以联系我们请求删除所有个人数据（需验证手机号）。\n\n" +
                    "六、联系我们\n" +
                    "如有任何隐私相关疑问，请联系 Gus 开发团队。"
                ) })
        }

        // The main button below picks its action by mode: register mode wins over loginMode, then
        // "sms" calls loginSms, and any other loginMode falls back to password login.
        Spacer(Modifier.height(16.dp))

        // 主按钮
        Button(onClick = {
            if (ui.value.isRegisterMode) viewModel.register(onLoginSuccess)
            else if (ui.value.loginMode == "sms") viewModel.loginSms(onLoginSuccess)
            else viewModel.login(onLoginSuccess)
        }, modifier = Modifier.fillMaxWidth().height(50.dp),
            enabled = !ui.value.loading,
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Blue500)
        ) {
            // While loading, a spinner replaces the label and the button is disabled, so a tap
            // can't start a duplicate request.
            if (ui.value.loading) CircularProgressIndicator(Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
            else Text(if (ui.value.isRegisterMode) "注册" else "登录", fontSize = 16.sp)
        }

        Spacer(Modifier.height(16.dp))
        // Switches between the register and login layouts; every field block above re-evaluates
        // from isRegisterMode.
        TextButton(onClick = { viewModel.toggleMode() }) {
            Text(if (ui.value.isRegisterMode) "已有账号？返回登录" else "没有账号？注册新账号", color = Blue500, fontSize = 14.sp)
        }
    }
}

/**
 * Clears the old error, starts QQ auth on the current Activity, and routes the callback by mode:
 * in register mode it stores the result, otherwise it logs in with it.
 */
private fun doQqLogin(
    viewModel: LoginViewModel,
    ctx: Context,
    onLoginSuccess: () -> Unit,
    ui: State<LoginUiState>,
) {
    viewModel.clearError()
    // LocalContext is not guaranteed to be an Activity; a wrapping Context gives null here and
    // leads to the error branch.
    val activity = ctx as? Activity
    if (activity != null) {
        QqAuthBridge.login(activity) { result, error ->
            if (result != null) {
                // The mode is read when the callback fires, through the shared State, so toggling
                // the layout mid-auth changes where the result goes.
                if (ui.value.isRegisterMode) viewModel.setQqResult(result)
                else viewModel.qqLogin(result, onLoginSuccess)
            } else if (error != null) {
                // If result and error are both null, nothing happens and no message is shown.
                viewModel.setError(error)
            }
        }
    } else {
        viewModel.setError("无法启动QQ登录")
    }
}
