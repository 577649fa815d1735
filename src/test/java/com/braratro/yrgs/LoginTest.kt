/*
 * Drives MainActivity's login, SMS and register screens under Robolectric against the server the
 * app's own API client reaches, creating accounts through TestSupport and reading SMS codes from
 * the server's log. The captcha provider is played by calling the CaptchaJsBridge object
 * registered on the dialog's WebView, and QQ is played by answering the activity the app started
 * for a result, which the Tencent stub turns into a listener call. Each test gets a fresh activity
 * after the device id is set, and the activity is closed afterwards.
 */
package com.braratro.yrgs

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.webkit.WebView
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.braratro.yrgs.data.TokenManager
import com.braratro.yrgs.ui.CaptchaJsBridge
import com.tencent.tauth.Tencent
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    /**
     * composeRule() runs queued composition coroutines on the main thread whenever the rule waits
     * for idle, so server answers reach the UI inside waitUntil and waitForIdle.
     */
    @get:Rule val compose = composeRule()
    private lateinit var scenario: ActivityScenario<MainActivity>

    @Before fun setUp() {
        // The device id has to be set before the launch so the activity already finds it.
        deviceReady()
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    @After fun tearDown() = scenario.close()

    /**
     * Counting the matches returns false when nothing matches, where an onNodeWithText assertion
     * would fail the test.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    /**
     * Polls for up to 10 seconds and throws a timeout if the text never appears; used for texts
     * that depend on a server answer.
     */
    private fun waitFor(text: String) = compose.waitUntil(10_000) { shown(text) }
    /**
     * onNodeWithText fails if no node or more than one node carries exactly this text.
     */
    private fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()
    private fun type(label: String, value: String) = compose.onNodeWithText(label).performTextReplacement(value)
    /**
     * Clicks the only toggleable node on screen; onNode fails if there are none or several.
     */
    private fun tickPrivacy() = compose.onNode(isToggleable()).performScrollTo().performClick()
    /**
     * idleFor moves the main looper's clock forward and runs the delayed posts that fall due, such
     * as countdown ticks; waitForIdle then lets composition show the result.
     */
    private fun advance(seconds: Long) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds)); compose.waitForIdle() }
    private fun waitMainScreen() { waitFor("我的"); assertTrue(shown("对话")) }

    /**
     * Depth-first search that returns WebViews in child order; a view that is neither a WebView
     * nor a ViewGroup gives an empty list.
     */
    private fun webViews(v: View): List<View> =
        if (v is WebView) listOf(v) else (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { webViews(g.getChildAt(it)) } } ?: emptyList()
    /**
     * Searches every window root, including dialog windows, and takes the last WebView found,
     * which is the one in the most recently added window. Gives null if there is none.
     */
    private fun captchaWebView(): WebView? =
        WindowManagerGlobal.getInstance().windowViews.flatMap { webViews(it) }.lastOrNull() as WebView?

    /** Taps 发送验证码 and plays the captcha provider: the page's bridge hands back [ticket]. */
    private fun passCaptcha(ticket: String): WebView {
        tap("发送验证码")
        // The WebView is looked up only after a dialog node exists and composition is idle, so it
        // is already attached.
        compose.waitUntil(10_000) { compose.onAllNodes(isDialog()).fetchSemanticsNodes().isNotEmpty() }
        compose.waitForIdle()
        val webView = captchaWebView()!!
        (shadowOf(webView).getJavascriptInterface("CaptchaBridge") as CaptchaJsBridge).onCaptchaResult(ticket)
        shadowOf(Looper.getMainLooper()).idle()
        // The dialog must close for any ticket, including the empty one in smsLoginErrors.
        assertTrue(compose.onAllNodes(isDialog()).fetchSemanticsNodes().isEmpty())
        return webView
    }

    /** Plays QQ: answers the authorisation activity that QqAuthBridge.login started. */
    private fun answerQq(resultCode: Int, data: Intent) = scenario.onActivity { a ->
        val s = shadowOf(a)
        // Takes the next start-for-result not yet consumed, and delivers resultCode and data under
        // that start's request code to the activity's onActivityResult.
        s.receiveResult(s.nextStartedActivityForResult.intent, resultCode, data)
    }
    /**
     * Parsed by the stub's onActivityResultData. expires_in is in seconds: 7,776,000 / 86,400 = 90
     * days, so the session stays valid for the test.
     */
    private fun qqOk(openId: String, nick: String) = Intent().putExtra(Tencent.EXTRA_RESPONSE,
        """{"ret":0,"openid":"$openId","access_token":"at-$openId","expires_in":"7776000","nickname":"$nick"}""")

    @Test fun passwordLoginWithPhoneStoresServerUserAndOpensMain() {
        val acc = signUp()
        tap("密码登录")
        // The phone number is typed into the account field, yet the server's username is expected
        // to be stored.
        type("账号/手机号", acc.phone)
        type("密码", acc.password)
        tickPrivacy()
        tap("登录")
        waitMainScreen()
        assertNotNull(TokenManager.getToken())
        assertEquals(acc.username, TokenManager.getUsername())
        assertFalse(TokenManager.isAdmin)
    }

    @Test fun passwordLoginRulesAndWrongPassword() {
        val acc = signUp()
        tap("密码登录")
        // Each tap reports only the first rule that fails: empty account, then empty password,
        // then privacy unticked, and only then the server's wrong-password answer.
        tap("登录"); assertTrue(shown("请输入账号或手机号"))
        type("账号/手机号", acc.username)
        tap("登录"); assertTrue(shown("请输入密码"))
        type("密码", acc.password + "x")
        tap("登录"); assertTrue(shown("请先阅读并同意隐私协议"))
        tickPrivacy()
        tap("登录"); waitFor("账号或密码错误")
        // A failed login leaves the login screen in place.
        assertTrue(shown("QQ登录"))
        assertEquals(null, TokenManager.getToken())
    }

    @Test fun smsLoginThroughCaptchaAndCountdown() {
        val acc = signUp()
        type("手机号", acc.phone)
        val page = passCaptcha("ticket")
        // the captcha page is set up with the server's captcha-config
        val html = shadowOf(page).lastLoadDataWithBaseURL.data
        // The html is passed as the assertion message, so the page is printed when either config
        // value is missing.
        assertTrue(html, html.contains("SceneId: \"stub_scene_login\"") && html.contains("prefix: \"stubprefix\""))
        waitFor("60s")
        // After sending, the button shows the 60-second countdown and cannot be tapped.
        compose.onNodeWithText("60s").assertIsNotEnabled()
        advance(1)
        // One second later the label should read 59s; the 50..59 range allows for timing slack.
        assertTrue((50..59).any { shown("${it}s") })
        // 60 more seconds runs past the countdown, so the button text comes back.
        advance(60)
        waitFor("发送验证码")
        type("验证码", smsCode("login", acc.phone))
        tickPrivacy()
        tap("登录")
        waitMainScreen()
        assertNotNull(TokenManager.getToken())
        assertEquals(acc.username, TokenManager.getUsername())
    }

    @Test fun smsLoginErrors() {
        type("手机号", "12345")
        passCaptcha("ticket")
        // The phone rule is reported after the captcha; the button keeps its text because no
        // countdown started.
        assertTrue(shown("请输入正确手机号"))
        assertTrue(shown("发送验证码"))
        type("手机号", freshPhone())
        // An empty ticket is treated as a failed captcha.
        passCaptcha("")
        assertTrue(shown("安全验证未通过"))
        assertTrue(shown("发送验证码"))
        // an unknown phone: the server's answer is shown
        passCaptcha("ticket")
        // For an unregistered phone the server refuses to send, and its message is shown.
        waitFor("该手机号未注册")
        // A made-up code must be rejected by the server.
        type("验证码", "000000")
        tickPrivacy()
        tap("登录")
        waitFor("验证码错误")
    }

    @Test fun registerWithQqAndSmsOpensMain() {
        val name = freshDigits(9)
        val phone = freshPhone()
        tap("没有账号？注册新账号")
        type("账号（纯数字）", name)
        type("密码", "secret1")
        tap("🔐 绑定QQ授权")
        // The QQ openid gets 12 random digits so each run binds a new QQ identity.
        answerQq(Activity.RESULT_OK, qqOk("reg-" + freshDigits(12), "小红"))
        waitFor("✅ QQ已授权")
        type("手机号", phone)
        passCaptcha("ticket")
        waitFor("60s")
        type("验证码", smsCode("reg", phone))
        tickPrivacy()
        tap("注册")
        waitMainScreen()
        assertNotNull(TokenManager.getToken())
        assertEquals(name, TokenManager.getUsername())
    }

    /**
     * Each tap shows only the first rule that fails, in this order: empty account, non-digit
     * account, short password, QQ not bound, bad phone, missing code, privacy unticked, then the
     * server's verdict on the code.
     */
    @Test fun registerRulesInOrder() {
        val taken = signUp()
        tap("没有账号？注册新账号")
        tap("注册"); assertTrue(shown("请输入账号"))
        type("账号（纯数字）", "12ab")
        tap("注册"); assertTrue(shown("账号必须是纯数字"))
        type("账号（纯数字）", freshDigits(9))
        // "12345" has 5 characters, one short of the minimum.
        type("密码", "12345")
        tap("注册"); assertTrue(shown("密码至少6个字符"))
        type("密码", "123456")
        tap("注册"); assertTrue(shown("请先绑定QQ授权"))
        tap("🔐 绑定QQ授权")
        answerQq(Activity.RESULT_OK, qqOk("reg-" + freshDigits(12), "小蓝"))
        waitFor("✅ QQ已授权")
        // Ten digits, one short of the 11 digits that freshPhone produces ("13" plus 9).
        type("手机号", "2380000000")
        tap("注册"); assertTrue(shown("请输入正确手机号"))
        type("手机号", taken.phone)
        tap("注册"); assertTrue(shown("请发送并输入短信验证码"))
        passCaptcha("ticket")
        // The server refuses to send to an already registered phone, but the form still submits
        // with a made-up code.
        waitFor("该手机号已注册")
        type("验证码", "123456")
        tap("注册"); assertTrue(shown("请先阅读并同意隐私协议"))
        tickPrivacy()
        tap("注册"); waitFor("验证码错误")
        assertEquals(null, TokenManager.getToken())
    }

    @Test fun qqLoginOpensMain() {
        tap("QQ登录")
        answerQq(Activity.RESULT_OK, qqOk("login-" + freshDigits(12), "小明"))
        waitMainScreen()
        assertNotNull(TokenManager.getToken())
        // A QQ login with an openid the server has not seen is expected to end with an 8-digit
        // username; orEmpty makes a null username fail the match instead of throwing.
        assertTrue(TokenManager.getUsername().orEmpty().matches(Regex("\\d{8}")))
    }

    @Test fun qqErrorShowsItsTextAndCancelShowsNothing() {
        tap("QQ登录")
        // With EXTRA_ERROR_CODE present, the stub calls onError with these three values, and the
        // app shows them as "QQ错误 [code]: message (detail)".
        answerQq(Activity.RESULT_OK, Intent().putExtra(Tencent.EXTRA_ERROR_CODE, 100)
            .putExtra(Tencent.EXTRA_ERROR_MSG, "授权失败").putExtra(Tencent.EXTRA_ERROR_DETAIL, "网络异常"))
        waitFor("QQ错误 [100]: 授权失败 (网络异常)")
        tap("QQ登录")
        // RESULT_CANCELED makes the stub call onCancel.
        answerQq(Activity.RESULT_CANCELED, Intent())
        compose.waitForIdle()
        // The substring search catches any error text at all.
        assertTrue(compose.onAllNodes(hasText("QQ错误", substring = true)).fetchSemanticsNodes().isEmpty())
        assertTrue(shown("QQ登录"))
        assertEquals(null, TokenManager.getToken())
    }

    @Test fun privacyDialogOpensAndCloses() {
        tap("《隐私协议》")
        // Default matching is on the whole text, so this finds the dialog's title and not the
        // 《隐私协议》 link or the checkbox sentence.
        assertTrue(shown("隐私协议"))
        compose.onNodeWithText("我已阅读").performClick()
        assertFalse(shown("隐私协议"))
    }

    @Test fun toggleModesAndTabsShowTheirFields() {
        // SMS login is the initial mode: only the phone and code fields are shown.
        assertTrue(shown("手机号") && shown("验证码") && !shown("账号/手机号") && !shown("密码"))
        tap("密码登录")
        assertTrue(shown("账号/手机号") && shown("密码") && !shown("手机号") && !shown("验证码"))
        tap("没有账号？注册新账号")
        // The register form shows all of its fields together, and the login-only controls
        // disappear.
        assertTrue(listOf("账号（纯数字）", "🔐 绑定QQ授权", "手机号", "验证码", "密码", "注册").all(::shown))
        assertFalse(shown("QQ登录") || shown("密码登录"))
        tap("已有账号？返回登录")
        assertTrue(shown("QQ登录") && shown("登录") && shown("账号/手机号"))
    }
}
