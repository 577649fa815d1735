/*
 * Checks which screen MainActivity opens with, depending on whether TokenManager holds a token:
 * the two login labels when none is stored, and the two tab labels when one is. Each test runs
 * under Robolectric after deviceReady. The first test also saves a screenshot named first-screen.
 */
package com.braratro.yrgs

import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import com.braratro.yrgs.data.TokenManager
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule val compose = composeRule()

    @Before fun setUp() = deviceReady()

    @Test fun withoutTokenTheLoginScreenShows() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("QQ登录").assertExists()
            compose.onNodeWithText("登录").assertExists()
            saveScreenshot(it, "first-screen")
        }
    }

    @Test fun withStoredTokenTheMainScreenShows() {
        TokenManager.setToken("stored-token")
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("对话").assertExists()
            compose.onNodeWithText("我的").assertExists()
        }
    }
}
