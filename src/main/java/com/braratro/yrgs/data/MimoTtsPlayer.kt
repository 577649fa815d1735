/*
 * Plays server-synthesized speech. speak posts the text, a voice id and a bearer token on a
 * background thread, then plays the reply either as a WAV file through MediaPlayer or as streamed
 * 16-bit mono PCM through AudioTrack. The caller's thread, worker threads and MediaPlayer
 * callbacks share the current player or track, a playing flag and an utterance counter. Each speak
 * stops earlier playback and bumps the counter, so a worker from an older call sees the mismatch
 * and quits. stop clears the flag and releases whatever output is held.
 */
package com.braratro.yrgs.data

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.media.MediaPlayer
import android.util.Log
import java.io.File
import java.io.InputStream
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

object MimoTtsPlayer {
    /**
     * Used both for the minimum buffer query and for the track format, so streamed bytes are
     * played at 24000 samples per second.
     */
    private const val SAMPLE_RATE = 24000
    /**
     * Kept here so stop can release the output from another thread.
     */
    private var player: MediaPlayer? = null
    private var track: AudioTrack? = null
    @Volatile
    private var playing = false
    /**
     * Counts utterances, so a worker left from an earlier one stops and leaves the flag alone.
     */
    @Volatile
    private var utterance = 0

    /**
     * True from the moment speak is called until the output finishes, fails or stop runs.
     */
    fun isPlaying(): Boolean = playing

    fun stop() {
        // The flag is cleared first, so a streaming loop exits on its next check.
        playing = false
        try { track?.stop(); track?.release() } catch (_: Exception) {}
        try { player?.stop(); player?.release() } catch (_: Exception) {}
        track = null; player = null
    }

    fun speak(text: String, voiceId: String, token: String, context: Context) {
        // For example, the first call takes counter value 1 and a second takes 2. Worker 1 then
        // sees utterance == 2, ends its loop and leaves the flag to worker 2.
        if (playing) stop()
        playing = true
        val current = ++utterance
        Thread {
            try {
                // A new client is built for each call, with 15 s to connect and 60 s to read.
                val client = OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build()
                val body = JSONObject().apply {
                    put("text", text)
                    put("voice_id", voiceId)
                }.toString().toRequestBody("application/json".toMediaType())

                val req = Request.Builder()
                    .url("https://tts-api.example/api/tts")
                    .post(body)
                    .header("Authorization", "Bearer $token")
                    .build()

                // Blocks this worker thread until the response headers arrive.
                val resp = client.newCall(req).execute()
                if (!resp.isSuccessful) {
                    Log.e("MimoTTS", "HTTP ${resp.code}")
                    resp.close()
                    // Clears the flag only if no newer speak has started since.
                    if (current == utterance) playing = false
                    return@Thread
                }

                // A WAV file is played via MediaPlayer, anything else is treated as raw PCM
                val ct = resp.header("Content-Type", "")
                // The check is an exact match, so a missing header, a type with parameters or any
                // other type takes the PCM path.
                if (ct == "audio/wav") {
                    // The whole body is read into memory before playback starts.
                    playWav(resp.body?.bytes(), context)
                } else {
                    playStream(resp.body?.byteStream(), current)
                }
            } catch (e: Exception) {
                Log.e("MimoTTS", "error", e)
            }
            // Reached on success and on caught errors. The HTTP-error branch clears the flag
            // itself, a WAV that plays on clears it when it ends, and a newer utterance keeps it.
            if (current == utterance && player == null) playing = false
        }.start()
    }

    private fun playWav(bytes: ByteArray?, context: Context) {
        // A body under 100 bytes is rejected here. The flag is then cleared by the final check in
        // speak, because player is still null.
        if (bytes == null || bytes.size < 100) { Log.e("MimoTTS", "empty wav"); return }
        try {
            // The name carries a millisecond timestamp. The completion or error listener deletes
            // the file.
            val tmp = File(context.cacheDir, "tts_${System.currentTimeMillis()}.wav")
            tmp.writeBytes(bytes)
            val mp = MediaPlayer()
            mp.setDataSource(tmp.absolutePath)
            mp.setAudioAttributes(
                AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build()
            )
            // Playback starts asynchronously once the player is prepared, after the worker thread
            // has moved on.
            mp.setOnPreparedListener { it.start() }
            mp.setOnCompletionListener { it.release(); player = null; playing = false; tmp.delete() }
            mp.setOnErrorListener { it, _, _ -> it.release(); player = null; playing = false; tmp.delete(); true }
            mp.prepareAsync()
            // A non-null player tells speak's final check to keep the flag set while audio plays.
            player = mp
        } catch (e: Exception) { Log.e("MimoTTS", "wav err", e); playing = false }
    }

    // Streams 16-bit mono PCM until the input ends or playback is stopped
    private fun playStream(input: InputStream?, current: Int) {
        // A missing body ends playback at once.
        if (input == null) { playing = false; return }
        var t: AudioTrack? = null
        try {
            // The track gets twice the minimum buffer, while each read fills at most one
            // minimum-size chunk.
            val bufSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
            t = AudioTrack.Builder()
                .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                .setAudioFormat(AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT).setSampleRate(SAMPLE_RATE).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                .setBufferSizeInBytes(bufSize * 2)
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build()
            // Published so stop can halt and release the track from the caller's thread.
            track = t
            t.play()
            val buf = ByteArray(bufSize)
            // Ends when stop clears the flag or a newer speak bumps the counter.
            while (playing && current == utterance) {
                val n = input.read(buf)
                // read returns -1 at end of stream, and 0 is treated the same way.
                if (n <= 0) break
                // In stream mode this write blocks until buffer space is free, which paces the
                // reads to the playback rate.
                t.write(buf, 0, n)
            }
        } catch (e: Exception) { Log.e("MimoTTS", "stream err", e) }
        finally { try { t?.stop(); t?.release() } catch (_: Exception) {}; input.close() }
    }
}
