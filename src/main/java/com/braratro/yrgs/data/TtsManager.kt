/*
 * Plays text either through the Android system TextToSpeech engine or through MimoTtsPlayer,
 * chosen by a voice id saved in SharedPreferences. init must run first: it keeps the application
 * context and prefs, opens a log file, and creates the engine. The engine reports back later in a
 * callback, which attaches a progress listener, picks a Chinese voice and only then sets ready.
 * speak and isSpeaking act on the current voice id, stop halts both players, and shutdown releases
 * the engine and clears its state.
 */
package com.braratro.yrgs.data

import android.content.Context
import android.content.SharedPreferences
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 系统 TTS + MiMo 云端 TTS 统一播放。
 * 根据 voiceId 决策：
 *   "default"  → 系统 TTS
 *   其他 ID    → MiMo 云端 TTS（需令牌）
 */
object TtsManager {
    private var tts: TextToSpeech? = null
    @Volatile private var ready = false
    private var prefs: SharedPreferences? = null
    /**
     * Stays null if the file cannot be created; log then writes only to Logcat.
     */
    private var logFile: File? = null
    /**
     * Needed by MimoTtsPlayer.speak; speak with a non-default voice throws through !! if init
     * never ran.
     */
    private var appContext: Context? = null

    fun init(context: Context) {
        appContext = context.applicationContext
        prefs = context.getSharedPreferences("mimo_prefs", Context.MODE_PRIVATE)
        logFile = try {
            val dir = context.getExternalFilesDir(null) ?: context.filesDir
            // createNewFile leaves an existing file untouched, so the log keeps growing across
            // launches.
            File(dir, "tts_log.txt").also { it.createNewFile() }
        } catch (_: Exception) { null }

        log("Log: ${logFile?.absolutePath}")
        log("=== TTS Init Start ===")

        try {
            // The constructor returns at once; everything up to ready = true happens later inside
            // this lambda.
            tts = TextToSpeech(context) { status ->
                try {
                    log("Engine status: $status")
                    // On failure ready stays false, so every later system speak is blocked and
                    // only logged.
                    if (status != TextToSpeech.SUCCESS) { log("FAIL"); return@TextToSpeech }

                    tts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                        override fun onStart(id: String?) { log("Start: $id") }
                        override fun onDone(id: String?) { log("Done: $id") }
                        @Deprecated("Use onError(id, code)") override fun onError(id: String?) { log("ERROR: $id") }
                        override fun onError(id: String?, errorCode: Int) {
                            log("ERROR: $id code=$errorCode")
                        }
                        override fun onStop(id: String?, interrupted: Boolean) {}
                    })

                    // Stops at the first "zh" locale whose setLanguage result is LANG_AVAILABLE or
                    // LANG_COUNTRY_AVAILABLE; a LANG_MISSING_DATA result moves on to the next one.
                    var zhOk = false
                    for (l in tts?.availableLanguages ?: setOf()) {
                        if (l.language == "zh") {
                            val r = tts?.setLanguage(l) ?: -999
                            if (r == TextToSpeech.LANG_AVAILABLE ||
                                r == TextToSpeech.LANG_COUNTRY_AVAILABLE) { zhOk = true; break }
                        }
                    }
                    // The zh-CN result is not checked, and ready is set to true either way.
                    if (!zhOk) {
                        tts?.setLanguage(Locale.forLanguageTag("zh-CN"))
                    }
                    ready = true
                    log("Ready")
                } catch (e: Exception) { log("Init err: ${e.message}") }
            }
        } catch (e: Exception) {
            log("FATAL: ${e.message}")
        }
    }

    private fun log(msg: String) {
        Log.d("TTS", msg)
        // Write errors are swallowed so that a logging failure never interrupts playback.
        try { logFile?.appendText("${SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(Date())} $msg\n") } catch (_: Exception) {}
    }

    /**
     * A missing key, or prefs still null before init, both give "default" and select the system
     * engine.
     */
    fun getVoiceId(): String = prefs?.getString("voice_id", "default") ?: "default"
    fun setVoiceId(id: String) { prefs?.edit()?.putString("voice_id", id)?.apply() }

    /**
     * 播放文本。根据当前 voiceId 自动选择系统 TTS 或云端 TTS。
     */
    fun speak(text: String) {
        val vid = getVoiceId()
        if (vid == "default") {
            speakSystem(text)
        } else {
            // Without a token nothing is played and nothing is logged.
            val token = TokenManager.getToken() ?: return
            MimoTtsPlayer.speak(text, vid, token, appContext!!)
        }
    }

    private fun speakSystem(text: String) {
        if (!ready || tts == null) { log("Blocked: ready=$ready"); return }
        try {
            // QUEUE_FLUSH drops anything still queued; the millisecond-based id is what the
            // progress listener logs.
            val r = tts!!.speak(text, TextToSpeech.QUEUE_FLUSH, null, "m_${System.currentTimeMillis()}")
            log("speak → $r")
        } catch (e: Exception) { log("Speak crash: ${e.message}") }
    }

    fun isSpeaking(): Boolean {
        // Reports only the backend currently selected, so after a voice change the other one may
        // still be sounding.
        return if (getVoiceId() == "default") {
            tts?.isSpeaking == true
        } else {
            MimoTtsPlayer.isPlaying()
        }
    }

    fun stop() {
        tts?.stop()
        MimoTtsPlayer.stop()
    }

    fun shutdown() {
        try { tts?.stop(); tts?.shutdown() } catch (_: Exception) {}
        MimoTtsPlayer.stop()
        // ready becomes false, so init must run again before system speech works.
        tts = null; ready = false; prefs = null
    }
}
