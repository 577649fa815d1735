/*
 * Exercises the image generation screen opened from the drawer: the busy state and both ways back
 * to the chat, the size settings and the size they yield, error display and retry, and saving to
 * the gallery. Each test signs in and opens the screen through openImageGen, which checks the
 * empty-prompt hint. A finished result is detected by its Save label. Text fields are told apart
 * by label or placeholder and replaced rather than appended.
 */
package com.braratro.yrgs

import android.content.ContentUris
import android.graphics.BitmapFactory
import android.os.Looper
import android.provider.MediaStore
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.braratro.yrgs.data.TokenManager
import java.io.ByteArrayOutputStream
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ImageGenTest {
    @get:Rule val compose = composeRule()

    @Before fun setUp() = deviceReady()

    private fun waitFor(text: String) = compose.waitUntil(15_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun openImageGen(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also {
        compose.onNodeWithContentDescription("菜单").performClick()
        compose.onNodeWithText("图文创作").performClick()
        compose.onNodeWithText("输入描述，点击发送生成图片").assertExists()
    }

    private fun send(prompt: String) {
        // Matching the placeholder keeps this off the fields of the settings dialog.
        compose.onNode(hasSetTextAction() and hasText("描述图片内容...")).performTextReplacement(prompt)
        compose.onNodeWithContentDescription("发送").performClick()
    }

    private fun field(label: String, value: String) = compose.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(value)

    @Test fun promptGivesAGridAndBackReturnsToTheChat() {
        signIn()
        // A stored conversation, so returning can be checked against its reply.
        TokenManager.chatHistory = """[{"role":"user","content":"早上好","id":1},{"role":"assistant","content":"早上好！有什么可以帮你？","id":2}]"""
        openImageGen().use { scenario ->
            // Every IO thread is held, so the request waits and the progress stays on screen.
            val gate = CountDownLatch(1)
            // held reaches zero only once all 64 coroutines run, filling Dispatchers.IO's default
            // limit of 64 threads. The finally opens the gate even if an assertion fails, freeing
            // them for the rest of the test.
            val held = CountDownLatch(64)
            repeat(64) { CoroutineScope(Dispatchers.IO).launch { held.countDown(); gate.await() } }
            held.await()
            try {
                send("一只橘猫")
                compose.onNodeWithText("生成中...").assertExists()
            } finally { gate.countDown() }
            waitFor("Save")
            compose.onNodeWithText("生成中...").assertDoesNotExist()
            compose.onNodeWithContentDescription("返回").performClick()
            compose.onNodeWithText("早上好！有什么可以帮你？").assertExists()
            compose.onNodeWithContentDescription("菜单").performClick()
            compose.onNodeWithText("图文创作").performClick()
            compose.onNodeWithText("输入描述，点击发送生成图片").assertExists()
            // After the back arrow, the system back is checked too and must also lead to the chat.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            compose.onNodeWithText("早上好！有什么可以帮你？").assertExists()
            compose.onNodeWithText("对话").assertExists()
        }
    }

    // A phone tall enough for the whole settings dialog; the default 470dp screen clips its last row.
    @Config(qualifiers = "h891dp")
    @Test fun settingsDecideTheSizeShownAndSent() {
        signIn()
        openImageGen().use {
            compose.onNodeWithContentDescription("设置").performClick()
            // No output line shows before custom is chosen.
            compose.onNodeWithText("输出", substring = true).assertDoesNotExist()
            compose.onNodeWithText("自定义").performClick()
            // The letter in 12a345 is dropped and the field is expected to hold 1234. The output
            // 1232x688 has the largest multiples of 16 not above 1234 and 700.
            field("宽", "12a345")
            field("高", "700")
            compose.onNode(hasSetTextAction() and hasText("1234")).assertExists()
            compose.onNodeWithText("输出: 1232x688").assertExists()
            compose.onNodeWithText("高质（速度慢）").performClick()
            compose.onNodeWithText("输出", substring = true).assertDoesNotExist()
            compose.onNodeWithText("自定义").performClick()
            // Switching model drops the custom size; custom now starts at 1024x576.
            compose.onNodeWithText("输出: 1024x576").assertExists()
            field("高", "400")
            // 1232 by 400 is a ratio of 3.08, over 3:1, so the high-quality model shows the error
            // instead of an output line.
            compose.onNodeWithText("比例不可以超过3:1").assertExists()
            // The fast model has no ratio bound, so its custom size shows again.
            compose.onNodeWithText("常规（速度快）").performClick()
            compose.onNodeWithText("自定义").performClick()
            compose.onNodeWithText("输出: 1232x400").assertExists()
            compose.onNodeWithText("高质（速度慢）").performClick()
            compose.onNodeWithText("自定义").performClick()
            field("高", "617")
            compose.onNodeWithText("2K").performClick()
            // 1232 by 617 is close to 2:1, and 2K gives 2048x1024.
            compose.onNodeWithText("输出: 2048x1024").assertExists()
            compose.onNodeWithText("Ajustes").performClick()
            send("蓝色的海")
            waitFor("Save")
            // The cell's image keeps the sent size's 2:1 shape above its Save button.
            val save = compose.onNodeWithText("Save").fetchSemanticsNode().boundsInRoot
            val grid = compose.onNode(hasScrollToIndexAction()).fetchSemanticsNode().boundsInRoot
            // Height of the image area per unit of grid width: 1024/2048 = 0.5, allowing 0.02.
            assertEquals(0.5f, (save.top - grid.top) / grid.width, 0.02f)
        }
    }

    @Test fun serverErrorShowsAndRetryTriesAgain() {
        signIn()
        openImageGen().use {
            send("雪山")
            waitFor("Save")
            // A bad token after the first picture, so the next send is refused.
            TokenManager.setToken("not-a-valid-token")
            compose.onNodeWithContentDescription("发送").performClick()
            waitFor("未登录")
            // The refused send clears the earlier picture, which would otherwise cover the error.
            compose.onNodeWithText("Save").assertDoesNotExist()
            // Signing in again before retry lets the same request succeed.
            signIn()
            compose.onNodeWithText("重试").performClick()
            waitFor("Save")
            compose.onNodeWithText("未登录").assertDoesNotExist()
        }
    }

    @Test fun saveStoresTheImageInTheGallery() {
        signIn()
        openImageGen().use { scenario ->
            // The gallery's first new row, which the save writes into.
            val gallery = ByteArrayOutputStream()
            // Row 1 of the images collection; registering a stream there captures the bytes the
            // save writes.
            scenario.onActivity { shadowOf(it.contentResolver).registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), gallery) }
            send("向日葵")
            waitFor("Save")
            compose.onNodeWithText("Save").performClick()
            // Toasts post on the main looper, so each poll idles it before reading the latest
            // text.
            compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); ShadowToast.getTextOfLatestToast() == "已保存到相册" }
            scenario.onActivity {
                // single() fails unless exactly one insert was made.
                val insert = shadowOf(it.contentResolver).insertStatements.single()
                assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.uri)
                assertEquals("image/png", insert.contentValues.getAsString(MediaStore.Images.Media.MIME_TYPE))
            }
            val saved = BitmapFactory.decodeByteArray(gallery.toByteArray(), 0, gallery.size())
            assertEquals(2048, saved.width)
        }
    }
}
