package com.braratro.yrgs

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.provider.Settings
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.IdlingRegistry
import androidx.test.espresso.IdlingResource
import com.braratro.yrgs.data.TokenManager
import com.braratro.yrgs.network.RegisterRequest
import com.braratro.yrgs.network.RetrofitClient
import com.braratro.yrgs.network.SendSmsRequest
import java.io.File
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.random.Random
import kotlinx.coroutines.ThreadContextElement
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher

/** Counts the runs of composition coroutines, so that a wait can tell when none is left to run. */
private class Runs : AbstractCoroutineContextElement(Runs), ThreadContextElement<Unit> {
    companion object Key : CoroutineContext.Key<Runs>
    @Volatile var count = 0
    override fun updateThreadContext(context: CoroutineContext) { count++ }
    override fun restoreThreadContext(context: CoroutineContext, oldState: Unit) {}
}

/** Runs the queued composition coroutines on the main thread each time Espresso waits for idle. */
private object CompositionCoroutines : IdlingResource {
    var dispatcher = StandardTestDispatcher()
    val runs = Runs()
    override fun getName() = "composition coroutines"
    override fun isIdleNow(): Boolean {
        do { val before = runs.count; dispatcher.scheduler.runCurrent() } while (runs.count != before)
        return true
    }
    override fun registerIdleTransitionCallback(callback: IdlingResource.ResourceCallback?) {}
}

/**
 * The compose rule, with composition coroutines resumed on the main thread as on a device: the
 * default rule resumes them on whichever thread ended their IO, where they may touch a view.
 */
@OptIn(ExperimentalTestApi::class)
fun composeRule(): ComposeTestRule {
    CompositionCoroutines.dispatcher = StandardTestDispatcher()
    IdlingRegistry.getInstance().run { if (CompositionCoroutines !in resources) register(CompositionCoroutines) }
    return createEmptyComposeRule(CompositionCoroutines.dispatcher + CompositionCoroutines.runs)
}

/** The device's own id, which a phone always has and Robolectric's device leaves unset. */
fun deviceReady() {
    val context = ApplicationProvider.getApplicationContext<Context>()
    Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "robolectric-device")
}

fun freshDigits(n: Int) = (1..n).joinToString("") { Random.nextInt(10).toString() }
fun freshPhone() = "13" + freshDigits(9)

/** The last SMS code that the server's SMS gateway stand-in sent to this phone for this purpose. */
fun smsCode(purpose: String, phone: String): String =
    File(System.getProperty("stub.run"), "sms.log").readLines()
        .last { it.startsWith("$purpose $phone ") }.substringAfterLast(' ')

data class Account(val username: String, val password: String, val phone: String)

/** Registers a fresh user on the server through the app's own API client. */
fun signUp(): Account = runBlocking {
    val account = Account(freshDigits(9), "secret${freshDigits(3)}", freshPhone())
    RetrofitClient.instance.sendRegSms(SendSmsRequest(account.phone, "captcha-ticket"))
    RetrofitClient.instance.register(RegisterRequest(account.username, account.password, "qq-" + freshDigits(12),
        account.phone, smsCode("reg", account.phone), "robolectric-device"))
    account
}

/** A fresh user, signed in as the login screen leaves it: token and username stored. */
fun signIn(): Account {
    val account = signUp()
    val resp = runBlocking { RetrofitClient.instance.login(com.braratro.yrgs.network.LoginRequest(account.username, account.password)) }
    TokenManager.setToken(resp.token)
    TokenManager.setUsername(account.username)
    return account
}

/** Draws the activity's window into target/screens/<name>.png, for a person to look at. */
fun saveScreenshot(scenario: ActivityScenario<MainActivity>, name: String) {
    scenario.onActivity { activity ->
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/screens").mkdirs()
        File("target/screens/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
