/*
 * Starts the app's single activity: it initialises QqAuthBridge with this activity, applies a
 * light blue-and-white Material theme, and shows either LoginScreen or MainScreen depending on
 * whether a token is stored. A successful login flips a Compose state flag to true. Logout first
 * clears stored session data through TokenManager and then flips the flag back to false. Activity
 * results whose request code the bridge recognises are passed on to it.
 */
package com.braratro.yrgs

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import com.braratro.yrgs.data.TokenManager
import com.braratro.yrgs.network.QqAuthBridge
import com.braratro.yrgs.ui.LoginScreen

class MainActivity : ComponentActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    enableEdgeToEdge()
    QqAuthBridge.init(this)
    setContent {
      MaterialTheme(colorScheme = lightColorScheme(primary = Color(0xFF1A73E8), onPrimary = Color.White, primaryContainer = Color.White, secondary = Color(0xFF1A73E8), background = Color.White, surface = Color.White, surfaceContainer = Color.White, surfaceContainerHigh = Color.White, surfaceContainerLow = Color.White)) {
        // The flag is read from TokenManager only when remember first runs. After that, only the
        // two callbacks below change it.
        var isLoggedIn by remember { mutableStateOf(TokenManager.isLoggedIn) }
        // The logout callback clears stored data before it switches the screen, so a later read of
        // TokenManager.isLoggedIn gives false.
        if (isLoggedIn) { MainScreen({ TokenManager.logout(); isLoggedIn = false }) }
        else { LoginScreen({ isLoggedIn = true }) }
      }
    }
  }

  @Deprecated("QQ SDK 依赖 onActivityResult 回调")
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    @Suppress("DEPRECATION")
    super.onActivityResult(requestCode, resultCode, data)
    // Results the bridge doesn't recognise stop after the super call.
    if (QqAuthBridge.isLoginRequest(requestCode)) { QqAuthBridge.handleResult(requestCode, resultCode, data) }
  }
}
