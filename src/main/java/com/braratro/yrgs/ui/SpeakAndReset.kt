/*
 * Speaks text through TtsManager and clears the speaking flag once playback stops.
 */
package com.braratro.yrgs.ui

import androidx.compose.runtime.MutableState
import com.braratro.yrgs.data.TtsManager
import kotlinx.coroutines.delay

internal suspend fun speakText(text: String, manualSpeaking: MutableState<Boolean>) {
    TtsManager.speak(text)
    // Lets speech begin before polling isSpeaking every 200 ms.
    delay(500L)
    while (TtsManager.isSpeaking()) { delay(200L) }
    manualSpeaking.value = false
}
