package com.braratro.yrgs

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.test.core.app.ActivityScenario
import java.io.File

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

/** The device's own id, which a phone always has and Robolectric's device leaves unset. */
fun deviceReady() {
    val context = androidx.test.core.app.ApplicationProvider.getApplicationContext<android.content.Context>()
    android.provider.Settings.Secure.putString(context.contentResolver, android.provider.Settings.Secure.ANDROID_ID, "robolectric-device")
}
