/*
 * Drives the chat UI of MainActivity end to end under Robolectric through Compose semantics:
 * sending, streamed replies, picture attachments, the mode chips, web page generation, regenerate,
 * follow-up, read-aloud, and the error and communication logs. Helpers find nodes by text or
 * content description, answer the system picker with a content Uri through the shadow content
 * resolver, and read the clipboard. The replies these tests expect end with the question read
 * backwards, and waitReply uses that ending to tell a reply is complete. Stored history in
 * TokenManager is checked alongside the screen.
 */
package com.braratro.yrgs

import android.app.Activity
import android.app.Application
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.speech.tts.TextToSpeech
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotDisplayed
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.braratro.yrgs.data.TokenManager
import com.braratro.yrgs.data.TtsManager
import com.braratro.yrgs.ui.DisplayMessage
import com.google.gson.Gson
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class ChatTest {
    @get:Rule val compose = composeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Makes each picked Uri distinct, so a pick never reuses a stream registered for an earlier
     * one.
     */
    private var picks = 0

    @Before fun setUp() = deviceReady()

    private fun launch() = ActivityScenario.launch(MainActivity::class.java)

    /**
     * onNode fails if more than one text field is on screen, so this also checks there is a single
     * input.
     */
    private fun send(text: String) {
        compose.onNode(hasSetTextAction()).performTextInput(text)
        compose.onNodeWithContentDescription("发送").performClick()
    }

    /** Waits until the streamed reply to [q] has fully arrived and returns the bubble's text. */
    private fun waitReply(q: String): String {
        // For q = "你好" this matches a node containing 倒过来读是“好你”。, the ending of a complete reply.
        val done = hasText("倒过来读是“${q.reversed()}”。", substring = true)
        compose.waitUntil(20_000) { compose.onAllNodes(done).fetchSemanticsNodes().isNotEmpty() }
        // The turn is over once the send button is enabled again.
        compose.waitUntil(5_000) { compose.onAllNodes(hasContentDescription("发送") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        // The Text property is a list of strings, joined into the bubble's full text.
        return compose.onNode(done).fetchSemanticsNode().config[SemanticsProperties.Text].joinToString("")
    }

    /**
     * Substring matching is off by default, so a plain call needs a node whose whole text matches.
     */
    private fun waitText(text: String, substring: Boolean = false) =
        compose.waitUntil(20_000) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    /** Opens the drawer, taps an entry and checks that the drawer closed again. */
    private fun drawer(entry: String) {
        compose.onNodeWithContentDescription("菜单").performClick()
        compose.onNodeWithText(entry).assertIsDisplayed().performClick()
        compose.onNodeWithText("新对话").assertIsNotDisplayed()
    }

    /** Plays the system picker: answers GetContent with a content Uri that serves [stream]. */
    private fun pick(scenario: ActivityScenario<MainActivity>, stream: InputStream) {
        compose.onNodeWithContentDescription("选择图片").performClick()
        scenario.onActivity { a ->
            val uri = Uri.parse("content://com.example.files/picked/${++picks}")
            shadowOf(a.contentResolver).registerInputStream(uri, stream)
            // Takes the intent the tap started, checks it asks GetContent for images, then answers
            // it with RESULT_OK and the Uri.
            val started = shadowOf(a).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT to "image/*", started.intent.action to started.intent.type)
            shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
        // Lets the result callback and its recomposition settle before the caller asserts.
        compose.waitForIdle()
    }

    /**
     * Text of the first clipboard item; the !! fails the test if nothing was copied.
     */
    private fun clip() = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()

    @Test fun sentTextStreamsAReplyThatSurvivesRecreateAndRestart() {
        signIn()
        val first = launch()
        send("今天天气好")
        compose.onNodeWithText("今天天气好").assertExists()
        // The whole first-turn reply: the echo, turn 1, and 今天天气好 reversed as 好气天天今.
        assertEquals("你说的是“今天天气好”。这是本次对话的第1轮，围绕“今天天气好”来看，倒过来读是“好气天天今”。", waitReply("今天天气好"))
        // recreate rebuilds the activity within the same scenario; the later close and new launch
        // must still show the exchange.
        first.recreate()
        compose.onNodeWithText("今天天气好").assertExists()
        compose.onNodeWithText("倒过来读是“好气天天今”。", substring = true).assertExists()
        first.close()
        launch().use {
            compose.onNodeWithText("今天天气好").assertExists()
            compose.onNodeWithText("倒过来读是“好气天天今”。", substring = true).assertExists()
            // The restored turns go out with the next request, so the model counts a second turn.
            send("明天呢")
            assertTrue(waitReply("明天呢").contains("第2轮"))
        }
    }

    @Test fun unreadableOrOversizedStoredHistoryIsDropped() {
        signIn()
        // Malformed JSON: the screen still opens, shown by the 深度思考 chip, and the stored value is
        // cleared.
        TokenManager.chatHistory = "{not json"
        launch().use {
            compose.onNodeWithText("深度思考").assertExists()
            assertNull(TokenManager.chatHistory)
        }
        // 201 stored messages count as oversized: the last one is not shown and the stored copy is
        // cleared.
        TokenManager.chatHistory = Gson().toJson(List(201) { DisplayMessage("user", "旧消息$it") })
        launch().use {
            compose.onNodeWithText("旧消息200").assertDoesNotExist()
            assertNull(TokenManager.chatHistory)
        }
    }

    @Test fun pictureQuestionGetsAVisionReply() {
        signIn()
        // A solid 40x30 PNG built in memory; its byte count appears in the expected reply, tying
        // the reply to these exact bytes.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF2E7D32.toInt()) }.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        launch().use { s ->
            pick(s, ByteArrayInputStream(png))
            compose.waitUntil(5_000) { compose.onAllNodesWithContentDescription("待发送图片").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithContentDescription("移除图片").performClick()
            compose.onNodeWithContentDescription("待发送图片").assertDoesNotExist()
            pick(s, ByteArrayInputStream(png))
            send("这是什么")
            val reply = "这是一张PNG图片，尺寸40x30像素，共${png.size}字节。你的问题是“这是什么”。"
            waitText(reply)
            compose.onNodeWithContentDescription("待发送图片").assertDoesNotExist()
            // Regenerate asks about the same picture again rather than sending the text alone.
            compose.onNodeWithContentDescription("重新生成").performClick()
            waitText(reply)
            // A single bubble with the question after regenerate means the question was not added
            // again.
            compose.onAllNodesWithText("这是什么").assertCountEquals(1)
        }
    }

    @Test fun pictureErrorsAreReportedAndRolledBack() {
        signIn()
        launch().use { s ->
            pick(s, object : InputStream() { override fun read(): Int = throw IOException("gone") })
            waitText("图片读取失败")
            compose.onNodeWithContentDescription("移除图片").assertDoesNotExist()
            // The message clears by itself within 10 s, so the next step starts without it.
            compose.waitUntil(10_000) { compose.onAllNodesWithText("图片读取失败").fetchSemanticsNodes().isEmpty() }
            // Bytes that are no picture: the vision call fails, the message goes and the error is logged.
            pick(s, ByteArrayInputStream("not a picture".toByteArray()))
            send("看看这个")
            waitText("HTTP 400", substring = true)
            // Apart from the input field no node holds the message, so the failed turn was removed
            // from the chat.
            compose.onAllNodes(hasText("看看这个") and !hasSetTextAction()).assertCountEquals(0)
            drawer("错误日志")
            compose.onNodeWithText("[图片-异常] HTTP 400", substring = true).assertExists()
        }
    }

    @Test fun enhancedAndSearchChipsAreExclusiveFlagsOfTheRequest() {
        signIn()
        launch().use {
            val enhanced = compose.onNodeWithText("深度思考")
            val search = compose.onNodeWithText("联网搜索")
            enhanced.assertIsNotSelected(); search.assertIsNotSelected()
            enhanced.performClick()
            enhanced.assertIsSelected()
            send("一二三")
            // 一二三 has three characters, the count the expected prefix states.
            assertTrue(waitReply("一二三").startsWith("【深度思考】问题共3个字"))
            search.performClick()
            // Selecting search deselects enhanced, so the two flags are never both on.
            search.assertIsSelected(); enhanced.assertIsNotSelected()
            send("四五六")
            val r = waitReply("四五六")
            assertTrue(r, r.startsWith("【联网搜索】关键词“四五六”") && !r.contains("【深度思考】"))
            search.performClick()
            search.assertIsNotSelected()
            send("七八九")
            // With neither chip selected the reply takes the plain echo form.
            assertTrue(waitReply("七八九").startsWith("你说的是"))
        }
    }

    @Test fun webPageGenerationShowsAPreviewCardAndReturnsToTheChat() {
        signIn()
        launch().use {
            send("你好")
            waitReply("你好")
            drawer("网页生成")
            // Web generation hides the chat's earlier turn.
            compose.onNodeWithText("你好").assertDoesNotExist()
            send("做一个读书俱乐部主页")
            waitText("网页已生成")
            // The stored history stays the main chat's.
            assertFalse(TokenManager.chatHistory!!.contains("读书俱乐部"))
            val url = compose.onNodeWithText("http://webgen.example/", substring = true).fetchSemanticsNode()
                .config[SemanticsProperties.Text].joinToString("")
            // Six lowercase letters or digits after the host.
            assertTrue(url, Regex("http://webgen\\.example/[a-z0-9]{6}").matches(url))
            compose.onNodeWithText("打开预览").performClick()
            // The preview opens through an ACTION_VIEW intent whose data is exactly the shown URL.
            val view = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, view.action)
            assertEquals(url, view.dataString)
            compose.onNodeWithText("新页面").performClick()
            compose.onNodeWithText("网页已生成").assertDoesNotExist()
            drawer("退出网页生成")
            compose.onNodeWithText("你好").assertExists()
            // Leaving web generation brings back the turn sent before it.
            compose.onNodeWithText("倒过来读是“好你”。", substring = true).assertExists()
        }
    }

    @Test fun regenerateResendsTheLastQuestion() {
        signIn()
        launch().use {
            send("你好")
            waitReply("你好")
            compose.onNodeWithText("深度思考").performClick()
            // Enhanced is switched on before regenerating, so the prefix shows that the resend
            // carries the current flag.
            compose.onNodeWithContentDescription("重新生成").performClick()
            // 你好 has two characters.
            waitText("【深度思考】问题共2个字", substring = true)
            compose.onAllNodesWithText("你好").assertCountEquals(1)
            // The old turn left the history too: the new reply is again the first turn.
            assertTrue(waitReply("你好").contains("第1轮"))
            compose.onAllNodesWithText("倒过来读是“好你”。", substring = true).assertCountEquals(1)
        }
    }

    @Test fun newChatClearsConversationAndStoredHistory() {
        signIn()
        launch().use {
            send("你好")
            waitReply("你好")
            drawer("新对话")
            compose.onNodeWithText("你好").assertDoesNotExist()
            assertNull(TokenManager.chatHistory)
        }
    }

    @Test fun followUpFillsTheInput() {
        signIn()
        launch().use {
            val q = "请介绍一下长城的历史以及它在今天的意义"
            send(q)
            val r = waitReply(q)
            compose.onNodeWithText("追问").performClick()
            // take(50) returns the whole reply when it is shorter than 50 characters.
            compose.onNode(hasSetTextAction()).assert(hasText("追问：" + r.take(50)))
        }
    }

    @Test fun autoSpeakReadsRepliesWithTheSystemVoice() {
        signIn()
        launch().use {
            // The system engine reports that it is ready.
            val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
            tts.onInitListener.onInit(TextToSpeech.SUCCESS)
            send("早上好")
            waitReply("早上好")
            // Auto-speak starts off, so the first reply is not spoken.
            assertNull(tts.lastSpokenText)
            compose.onNodeWithContentDescription("自动朗读：关").performClick()
            compose.onNodeWithContentDescription("自动朗读：开").assertExists()
            send("晚上好")
            val r = waitReply("晚上好")
            // Polls up to 5 s, since speaking follows the reply rather than coinciding with it.
            compose.waitUntil(5_000) { tts.lastSpokenText == r }
        }
    }

    @Test fun readAloudWithACloudVoiceStreamsItsPcmToAnAudioTrack() {
        signIn()
        TtsManager.setVoiceId("mimo")
        val written = AtomicInteger()
        // Sums the bytes of every chunk written to any AudioTrack.
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> written.addAndGet(data.size) }
        launch().use {
            send("你好")
            val r = waitReply("你好")
            compose.onNodeWithText("朗读").performClick()
            compose.onNodeWithText("朗读中").assertExists()
            // The label reads 朗读中 during playback; seeing 朗读 again marks the end.
            compose.waitUntil(30_000) { compose.onAllNodesWithText("朗读").fetchSemanticsNodes().isNotEmpty() }
            // 16-bit mono at 24 kHz, 0.08 s for each character of the text.
            assertEquals(r.length * 3840, written.get())
        }
    }

    @Test fun failedSendIsRolledBackReportedAndLogged() {
        // Set instead of signIn, so the send is expected to be refused with 未登录.
        TokenManager.setToken("expired-token")
        launch().use {
            send("在吗")
            waitText("未登录", substring = true)
            compose.onNodeWithText("在吗").assertDoesNotExist()
            // The history is still stored (the !! fails otherwise) but without the rolled-back
            // message.
            assertFalse(TokenManager.chatHistory!!.contains("在吗"))
            drawer("错误日志")
            val line = compose.onNodeWithText("[流式-HTTP] {\"error\": \"未登录\"}", substring = true)
            line.assertExists()
            compose.onNodeWithContentDescription("复制").performClick()
            // Only the ending is checked, since the copied line carries more text before the tag.
            assertTrue(clip().endsWith("[流式-HTTP] {\"error\": \"未登录\"}"))
            compose.onNodeWithText("清空").performClick()
            line.assertDoesNotExist()
        }
    }

    @Test fun commLogCardsExpandCopyAndClear() {
        signIn()
        launch().use {
            send("记一下")
            val r = waitReply("记一下")
            drawer("通信日志")
            // useUnmergedTree reaches the header text inside the clickable card, where merged
            // semantics would combine it with its siblings.
            val head = compose.onNodeWithText("轮次", substring = true, useUnmergedTree = true)
            head.performClick()
            compose.onNodeWithText("请求 JSON").assertExists()
            compose.onNodeWithContentDescription("复制请求").performClick()
            // The request JSON must hold the user message and stream set to true; the response
            // copy must equal the reply text.
            assertTrue(clip(), clip().contains("\"content\":\"记一下\"") && clip().contains("\"stream\":true"))
            compose.onNodeWithContentDescription("复制响应").performClick()
            assertEquals(r, clip())
            head.performClick()
            compose.onNodeWithText("请求 JSON").assertDoesNotExist()
            compose.onNodeWithText("清空").performClick()
            compose.onNodeWithText("轮次", substring = true).assertDoesNotExist()
        }
    }
}
