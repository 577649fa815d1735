/*
 * Checks MainActivity's profile tab against the server. Each test signs in a fresh user through
 * TestSupport, which stores the token before the activity starts, and may change server data
 * directly through RetrofitClient. It then launches the activity and opens 我的. Assertions cover
 * both what the screen shows and what the server holds afterwards, read back with getProfile. The
 * voice choice is checked across two launches, and logout is checked on TokenManager and on a new
 * launch.
 */
package com.braratro.yrgs

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.util.Base64
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasSetTextAction
import androidx.test.core.app.ActivityScenario
import com.braratro.yrgs.data.TokenManager
import com.braratro.yrgs.data.TtsManager
import com.braratro.yrgs.network.AvatarUpload
import com.braratro.yrgs.network.ProfileUpdate
import com.braratro.yrgs.network.RetrofitClient
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    @get:Rule val compose = composeRule()

    /**
     * No activity is launched here, because each test must sign in before launching, and the voice
     * test launches twice.
     */
    @Before fun setUp() = deviceReady()

    private fun waitFor(text: String) = compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Opens the 我的 tab right after launch; the caller closes the scenario with use.
     */
    private fun openProfile(): ActivityScenario<MainActivity> =
        ActivityScenario.launch(MainActivity::class.java).also { compose.onNodeWithText("我的").performClick() }

    /**
     * Real PNG bytes of an 8×8 single-colour bitmap, used both for the avatar upload and for the
     * picked file.
     */
    private fun png(): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF3366CC.toInt()) }.compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    /**
     * Tapping the currently shown text opens an editor dialog. The title check confirms the right
     * dialog opened. The text goes into the only node with a set-text action, so a second editable
     * field would fail the lookup.
     */
    private fun edit(current: String, title: String, value: String) {
        compose.onNodeWithText(current).performClick()
        compose.onNodeWithText(title).assertExists()
        compose.onNode(hasSetTextAction()).performTextReplacement(value)
        compose.onNodeWithText("保存").performClick()
    }

    @Test fun profileBalanceAndContentShow() {
        val account = signIn()
        runBlocking {
            RetrofitClient.instance.updateProfile(ProfileUpdate(nickname = "阿花", signature = "你好世界"))
            // The avatar is sent as a data URL whose base64 has no line breaks (NO_WRAP).
            RetrofitClient.instance.uploadAvatar(AvatarUpload("data:image/png;base64," + Base64.encodeToString(png(), Base64.NO_WRAP)))
        }
        openProfile().use {
            // The balance comes from the server, so waiting for it also gives the other profile
            // texts time to load before they are asserted.
            waitFor("剩余 tokens：100000")
            compose.onNodeWithText("账号：${account.username}").assertExists()
            compose.onNodeWithText("阿花").assertExists()
            compose.onNodeWithText("手机号：${account.phone}").assertExists()
            compose.onNodeWithText("你好世界").assertExists()
            compose.onNodeWithText("余额（user）").assertExists()
            compose.onNodeWithText("图片生成剩余：20").assertExists()
            compose.onNodeWithText("网页生成剩余：10").assertExists()
            // The avatar is checked by its content description, which appears only once the image
            // is shown.
            compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("头像").fetchSemanticsNodes().isNotEmpty() }
            waitFor("1.0.0")
            compose.onNodeWithText("公告：新版本已上线", substring = true).assertExists()
            compose.onNodeWithText("智能聊天助手", substring = true).assertExists()
            // Writes target/screens/profile.png.
            saveScreenshot(it, "profile")
        }
    }

    @Test fun nicknameAndSignatureEditsReachTheServer() {
        val account = signIn()
        openProfile().use {
            waitFor("剩余 tokens：100000")
            // With no nickname set, the username is shown in its place, and tapping it opens the
            // nickname editor.
            edit(account.username, "修改昵称", "小明")
            waitFor("小明")
            // The placeholder text stands in for the empty signature.
            edit("点击设置签名", "修改签名", "今天也要开心")
            waitFor("今天也要开心")
            val p = runBlocking { RetrofitClient.instance.getProfile() }
            assertEquals("小明", p.nickname)
            assertEquals("今天也要开心", p.signature)
            // A blank nickname shows the stored username again.
            edit("小明", "修改昵称", " ")
            compose.waitUntil(10_000) { compose.onAllNodesWithText("小明").fetchSemanticsNodes().isEmpty() }
            compose.onNodeWithText(account.username).assertExists()
            // The server keeps the space exactly as sent; only the display falls back to the
            // username.
            assertEquals(" ", runBlocking { RetrofitClient.instance.getProfile() }.nickname)
        }
    }

    @Test fun pickedAvatarIsUploadedAndShown() {
        signIn()
        openProfile().use { scenario ->
            val uri = Uri.parse("content://media/picked/avatar.png")
            compose.onNodeWithText("头像").performClick()
            scenario.onActivity { a ->
                shadowOf(a.contentResolver).registerInputStream(uri, ByteArrayInputStream(png()))
                val s = shadowOf(a)
                // Answers the picker that tapping 头像 started, returning the URI as the chosen
                // image.
                s.receiveResult(s.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
            }
            compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("头像").fetchSemanticsNodes().isNotEmpty() }
            val avatar = runBlocking { RetrofitClient.instance.getProfile() }.avatar.orEmpty()
            // The server stores an URL under /api/avatars/ in place of the image data; the message
            // prints the stored value if it does not match.
            assertTrue(avatar, avatar.startsWith("https://api.example/api/avatars/"))
        }
    }

    @Test fun voiceChoiceIsStoredAndSurvivesARelaunch() {
        signIn()
        openProfile().use {
            // The system voice is selected by default; choosing the cloud voice stores the id
            // "mimo".
            compose.onNodeWithText("系统语音").assertIsSelected()
            compose.onNodeWithText("云端语音").performClick()
            assertEquals("mimo", TtsManager.getVoiceId())
        }
        openProfile().use {
            // The second launch shows the choice kept from the first.
            compose.onNodeWithText("云端语音").assertIsSelected()
            compose.onNodeWithText("系统语音").performClick()
            assertEquals("default", TtsManager.getVoiceId())
        }
    }

    @Test fun logoutClearsTheSessionAndShowsLogin() {
        signIn()
        // A chat history is stored first, so the test can check that logout clears it too.
        TokenManager.chatHistory = """[{"role":"user","content":"你好","id":1}]"""
        openProfile().use {
            // The button is scrolled into view before clicking.
            compose.onNodeWithText("退出登录").performScrollTo().performClick()
            compose.onNodeWithText("QQ登录").assertExists()
            assertNull(TokenManager.getToken())
            assertNull(TokenManager.getUsername())
            assertNull(TokenManager.chatHistory)
        }
        // A fresh launch still opens on login, so the cleared session is not just screen state.
        ActivityScenario.launch(MainActivity::class.java).use { compose.onNodeWithText("QQ登录").assertExists() }
    }
}
