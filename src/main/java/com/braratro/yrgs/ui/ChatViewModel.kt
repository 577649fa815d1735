/*
 * Holds a chat screen's state in one StateFlow and sends chat turns to a backend through
 * RetrofitClient. Text turns are streamed as server-sent events into an assistant message that
 * grows as chunks arrive; a turn with a picture goes to a separate vision call that answers in one
 * piece. Two lists are kept in step: the displayed messages in the UI state, and `history`, the
 * Message list sent as context. Each send adds the user turn to both before the request and the
 * reply after it, and a failed send is undone through pendingSendId and rollbackFailedSend. Web
 * and image generation modes set the main chat aside and restore it on exit, and only the main
 * chat is persisted through TokenManager.
 */
package com.braratro.yrgs.ui

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.braratro.yrgs.data.TokenManager
import com.braratro.yrgs.data.TtsManager
import com.braratro.yrgs.network.ChatRequest
import com.braratro.yrgs.network.ChatResponse
import com.braratro.yrgs.network.ContentPart
import com.braratro.yrgs.network.ImageUrl
import com.braratro.yrgs.network.Message
import com.braratro.yrgs.network.RetrofitClient
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ChatViewModel : ViewModel() {

    private val api = RetrofitClient.instance
    private val _state = MutableStateFlow(ChatUiState())
    val state: StateFlow<ChatUiState> = _state.asStateFlow()
    private val gson = Gson()

    /**
     * Context sent with each request. When its last entry has role "user", a reply is still
     * pending, and sendMessage refuses new input.
     */
    private val history = mutableListOf<Message>()
    /**
     * Together with mainMessages, holds the main chat while web generation mode is on; enterWebGen
     * fills both and exitWebGen empties them.
     */
    private val mainHistory = mutableListOf<Message>()
    private val mainMessages = mutableListOf<DisplayMessage>()
    /**
     * Holds the DisplayMessage id of the user turn being sent. It is cleared on success or by
     * rollbackFailedSend, so a later rollback finds nothing to undo.
     */
    private var pendingSendId: Long? = null  // 当前正在发送的消息ID，用于回退
    /**
     * Snapshot taken by enterImageGen; exitImageGen does not clear it, so every exit restores the
     * same snapshot.
     */
    private var imageGenSavedMessages: List<DisplayMessage> = emptyList()
    private var imageGenSavedHistory: List<Message> = emptyList()

    /**
     * Restores the persisted chat. More than 200 stored messages, or any parse failure, discards
     * the stored copy instead of loading it.
     */
    init {
        _state.value = ChatUiState()  // 保底初始状态
        try {
            val saved = TokenManager.chatHistory
            if (!saved.isNullOrBlank()) {
                try {
                    val type = object : TypeToken<List<DisplayMessage>>() {}.type
                    val msgs: List<DisplayMessage> = gson.fromJson(saved, type)
                    if (msgs.size > 200) { TokenManager.chatHistory = null }
                    else {
                        _state.value = _state.value.copy(messages = msgs)
                        // History is rebuilt from display text only, so a picture turn comes back
                        // as its caption or "[图片]", without the image.
                        history.addAll(msgs.map { Message(it.role, it.content) })
                        val maxId = msgs.maxOfOrNull { it.id } ?: 0L
                        // Skipped when no restored message has an id above zero.
                        if (maxId > 0) DisplayMessage.ensureCounterAfter(maxId)
                    }
                } catch (_: Exception) { TokenManager.chatHistory = null }
            }
        } catch (_: Throwable) { TokenManager.chatHistory = null }
    }

    private fun safeSaveHistory() {
        // A web or image generation page never replaces the stored main chat.
        if (_state.value.webGenMode || _state.value.imageGenMode) return
        try {
            // Image data is dropped and only the last 50 messages are kept; with 80 messages,
            // numbers 31 to 80 are stored. Serialization errors are ignored.
            val slim = _state.value.messages.map { it.copy(imageB64 = null) }.takeLast(50)
            TokenManager.chatHistory = gson.toJson(slim)
        } catch (_: Exception) {}
    }

    fun onInputChange(text: String) { _state.value = _state.value.copy(inputText = text) }
    fun toggleEnhanced() {
        val next = !_state.value.enhancedMode
        // Enhanced and search modes exclude each other, and turning either on also turns off
        // webGenMode. With search on, toggleEnhanced gives enhanced true, search false and webGen
        // false. Turning a mode off leaves the other flags as they were.
        _state.value = _state.value.copy(enhancedMode = next, searchMode = if (next) false else _state.value.searchMode, webGenMode = if (!next) _state.value.webGenMode else false)
    }
    fun toggleSearch() {
        val next = !_state.value.searchMode
        _state.value = _state.value.copy(searchMode = next, enhancedMode = if (next) false else _state.value.enhancedMode, webGenMode = if (!next) _state.value.webGenMode else false)
    }
    fun enterWebGen() {
        mainHistory.clear(); mainHistory.addAll(history)
        mainMessages.clear(); mainMessages.addAll(_state.value.messages)
        history.clear()
        // The whole state is replaced with a fresh ChatUiState, so logs, the pending image and the
        // other flags go back to their defaults too.
        _state.value = ChatUiState(webGenMode = true)
    }
    fun exitWebGen() {
        history.clear(); history.addAll(mainHistory)
        // The restored state is also fresh, so the web generation flags and logs are not carried
        // back.
        _state.value = ChatUiState(messages = mainMessages.toList())
        mainHistory.clear(); mainMessages.clear()
    }
    fun enterImageGen() {
        imageGenSavedHistory = history.toList()
        imageGenSavedMessages = _state.value.messages.toList()
        history.clear()
        _state.value = ChatUiState(imageGenMode = true)
    }
    fun exitImageGen() {
        history.clear(); history.addAll(imageGenSavedHistory)
        _state.value = ChatUiState(messages = imageGenSavedMessages)
    }
    /**
     * Starts an empty page in web generation mode; the main chat saved in mainHistory is not
     * touched.
     */
    fun newWebGenPage() { history.clear(); _state.value = ChatUiState(webGenMode = true) }
    fun toggleAutoSpeak() { _state.value = _state.value.copy(autoSpeak = !_state.value.autoSpeak) }

    fun setPendingImage(b64: String, mime: String) {
        _state.value = _state.value.copy(pendingImageB64 = b64, pendingImageMime = mime)
    }
    fun clearPendingImage() {
        _state.value = _state.value.copy(pendingImageB64 = null, pendingImageMime = null)
    }

    fun sendMessage(text: String) {
        val hasImage = _state.value.pendingImageB64 != null
        if (text.isBlank() && !hasImage) return
        // isStreaming is cleared as soon as the placeholder reply appears, so during streaming it
        // is the unanswered-user check below that blocks a second send.
        if (_state.value.isStreaming) return  // 防重复发送
        if (history.isNotEmpty() && history.last().role == "user") return  // 已有待回复的用户消息
        if (hasImage) {
            // The base64 data is passed in before clearPendingImage runs, so clearing the state
            // does not affect this send.
            sendImageInternal(_state.value.pendingImageB64!!, _state.value.pendingImageMime ?: "image/jpeg", text)
            clearPendingImage()
        } else {
            sendTextInternal(text)
        }
    }

    /**
     * Covers only the synchronous part; failures inside the launched coroutine are caught there.
     */
    private fun sendTextInternal(text: String) {
        try {
            _sendTextInternal(text)
        } catch (e: Exception) {
            Log.e("ChatVM", "sendTextInternal crash", e)
            addErrorLog("[流式-崩溃] ${e.message ?: "未知错误"}")
            rollbackFailedSend()
            _state.value = _state.value.copy(isStreaming = false, isLoading = false, errorMessage = "发送失败：${e.message}")
        }
    }

    private fun _sendTextInternal(text: String) {
        if (text.isBlank()) return

        val userMsg = DisplayMessage("user", text)
        _state.value = _state.value.copy(
            messages = _state.value.messages + userMsg,
            inputText = "",
            isStreaming = true,
            isLoading = true,
            errorMessage = null
        )

        // 限制内存：极端场景下截断 (>100 条砍到 50 条)
        if (history.size > 100) {
            // Example: with 101 history entries, cut is 51 and 50 entries remain; the displayed
            // list drops the same 51 from its front.
            val cut = history.size - 50
            history.subList(0, cut).clear()
            _state.value = _state.value.copy(messages = _state.value.messages.drop(cut))
        }
        history.add(Message("user", text))
        // Set only after the user turn is in both lists, so rollbackFailedSend has something to
        // remove.
        pendingSendId = userMsg.id
        safeSaveHistory()

        viewModelScope.launch {
            // 只发最近20条消息
            val recent = if (history.size > 20) history.takeLast(20) else history.toList()
            val username = TokenManager.getUsername()?.replace(Regex("[^a-zA-Z0-9_\\-]"), "_")?.take(20) ?: "guest"
            // The generation system prompt is sent only in web generation mode; otherwise
            // genPrompt is null.
            val genSystem = if (_state.value.webGenMode) {
                "你是网页生成助手。只输出完整HTML..."
            } else null
            val req = ChatRequest(
                messages = recent, stream = true,
                enhanced = _state.value.enhancedMode,
                search = _state.value.searchMode,
                webGen = _state.value.webGenMode,
                genPrompt = genSystem
            )
            // 保存请求JSON用于日志
            val reqJsonStr = gson.toJson(req)
            // The request JSON is stored before the call, so the communication log can show it
            // even when the call fails.
            _state.value = _state.value.copy(requestJson = reqJsonStr)
            TokenManager.storeDebug(reqJsonStr)
            Log.d("ChatVM", "发送流式请求, messages=${req.messages.size}")

            try {
                // SSE 流式：在协程中按行读取响应体
                val response = withContext(Dispatchers.IO) { api.chatStream(req) }
                if (!response.isSuccessful) {
                    val errBody = response.errorBody()?.string() ?: "服务器错误 ${response.code()}"
                    addCommLog(reqJsonStr, "", errBody)
                    addErrorLog("[流式-HTTP] $errBody")
                    rollbackFailedSend()
                    _state.value = _state.value.copy(isStreaming = false, isLoading = false, errorMessage = errBody)
                    return@launch
                }
                val body = response.body()
                if (body == null) {
                    addCommLog(reqJsonStr, "", "空响应体")
                    addErrorLog("[流式-空响应] 空响应体")
                    rollbackFailedSend()
                    _state.value = _state.value.copy(isStreaming = false, isLoading = false, errorMessage = "空响应体")
                    return@launch
                }

                // 初始化占位消息
                _state.value = _state.value.copy(
                    messages = _state.value.messages + DisplayMessage("assistant", ""),
                    isStreaming = false
                )

                var fullContent = ""
                var sseParseErrors = 0
                var streamError: String? = null
                withContext(Dispatchers.IO) {
                    body.use { rb ->
                        val source = rb.source()   // okio 按行读取
                        try {
                            while (!source.exhausted()) {
                                // In SSE, only lines that start with "data: " carry a payload;
                                // blank separator lines and other fields are skipped. "data:
                                // [DONE]" ends the stream before the body is exhausted.
                                val line = source.readUtf8Line() ?: continue
                                if (!line.startsWith("data: ")) continue
                                val data = line.removePrefix("data: ")
                                if (data == "[DONE]") break
                                try {
                                    val chunk = gson.fromJson(data, ChatResponse::class.java)
                                    // Chunks with no delta content add nothing; each content piece
                                    // is appended and the whole text so far is shown.
                                    chunk.choices?.firstOrNull()?.delta?.content?.let { content ->
                                        fullContent += content
                                        // Written on the main thread, where every other change
                                        // of the state is made.
                                        withContext(Dispatchers.Main) {
                                            val list = _state.value.messages.toMutableList()
                                            if (list.isNotEmpty()) {
                                                // The last displayed message is assumed to be the
                                                // placeholder added above, and it is replaced with a
                                                // copy holding the full text so far.
                                                list[list.lastIndex] = list.last().copy(content = fullContent)
                                                _state.value = _state.value.copy(messages = list)
                                            }
                                        }
                                    }
                                } catch (e: Exception) {
                                    // A malformed data line is counted and skipped, so one bad
                                    // chunk does not end the stream.
                                    sseParseErrors++
                                }
                            }
                        } catch (e: Exception) {
                            Log.e("ChatVM", "SSE读取异常", e)
                            // A read failure stops the loop but is not rethrown, so whatever text
                            // arrived is still kept as the reply below.
                            streamError = e.message ?: e.javaClass.simpleName
                        }
                    }
                }
                if (sseParseErrors > 0) addErrorLog("[流式-SSE] ${sseParseErrors}行解析失败")
                if (streamError != null) addErrorLog("[流式-读取] $streamError")

                // The reply is recorded even when it is partial or empty. Clearing pendingSendId
                // afterwards means no rollback can remove this turn.
                history.add(Message("assistant", fullContent))
                addCommLog(reqJsonStr, fullContent, null)
                Log.d("ChatVM", "流式完成: ${fullContent.take(50)}...")
                safeSaveHistory()
                _state.value = _state.value.copy(isLoading = false)
                pendingSendId = null  // 发送成功
                if (_state.value.autoSpeak && fullContent.isNotBlank()) TtsManager.speak(fullContent)
            } catch (e: Exception) {
                Log.e("ChatVM", "流式请求失败", e)
                val errMsg = e.message ?: e.javaClass.simpleName
                addCommLog(reqJsonStr, "", errMsg)
                addErrorLog("[流式-异常] $errMsg")
                rollbackFailedSend()
                _state.value = _state.value.copy(
                    isStreaming = false,
                    isLoading = false,
                    errorMessage = errMsg
                )
            }
        }
    }

    private fun sendImageInternal(base64: String, mime: String, text: String) {
        // A picture sent without text gets a default prompt for the model, while the chat shows
        // "[图片]".
        val prompt = text.ifBlank { "请描述这张图片的内容" }
        val displayText = if (text.isNotBlank()) text else "[图片]"
        // imageB64 is kept on the displayed message for preview; safeSaveHistory strips it before
        // saving.
        val userMsg = DisplayMessage("user", displayText, base64)   // 带 imageB64 用于预览
        _state.value = _state.value.copy(
            messages = _state.value.messages + userMsg,
            inputText = "",
            isStreaming = true,
            errorMessage = null
        )

        val parts = listOf(
            ContentPart("image_url", null, ImageUrl("data:$mime;base64,$base64")),
            ContentPart("text", prompt)
        )
        history.add(Message("user", parts))
        pendingSendId = userMsg.id
        safeSaveHistory()

        viewModelScope.launch {
            // The whole history is sent, not the last 20 entries, and the other ChatRequest fields
            // are left at their defaults.
            val req = ChatRequest(messages = history.toList())
            val reqJsonStr = gson.toJson(req)
            _state.value = _state.value.copy(requestJson = reqJsonStr)
            try {
                val resp = withContext(Dispatchers.IO) { api.vision(req) }
                val reply = resp.content
                // A blank reply is treated as a failure and rolled back, like an exception.
                if (reply.isBlank()) {
                    addCommLog(reqJsonStr, "", "图片识别返回空")
                    addErrorLog("[图片-空回复] 图片识别返回空")
                    rollbackFailedSend()
                    _state.value = _state.value.copy(isStreaming = false, errorMessage = "图片识别返回空")
                    return@launch
                }
                history.add(Message("assistant", reply))
                addCommLog(reqJsonStr, reply, null)
                _state.value = _state.value.copy(
                    messages = _state.value.messages + DisplayMessage("assistant", reply),
                    isStreaming = false
                )
                safeSaveHistory()
                pendingSendId = null  // 成功，无需回退
                if (_state.value.autoSpeak) TtsManager.speak(reply)
            } catch (e: Exception) {
                addCommLog(reqJsonStr, "", e.message)
                addErrorLog("[图片-异常] ${e.message ?: "图片识别失败"}")
                rollbackFailedSend()
                _state.value = _state.value.copy(
                    isStreaming = false,
                    errorMessage = e.message ?: "图片识别失败"
                )
            }
        }
    }

    /**
     * Only the main chat is cleared; the snapshots kept for web or image generation modes remain.
     */
    fun clearHistory() {
        history.clear()
        _state.value = ChatUiState()
        TokenManager.chatHistory = null
    }

    /** 移除最后一轮问答并重新发送该用户消息 */
    fun regenerate() {
        val msgs = _state.value.messages.toMutableList()
        // The text to resend is taken from the displayed message just before the last assistant
        // reply. When that reply is first in the list, the text is empty and nothing is resent.
        val lastIdx = msgs.indexOfLast { it.role == "assistant" }
        if (lastIdx < 0) return
        val text = msgs.getOrNull(lastIdx - 1)?.content ?: ""
        msgs.removeAt(lastIdx)
        if (lastIdx > 0) msgs.removeAt(lastIdx - 1)
        // History is trimmed on its own: its last assistant entry, then its last user entry. This
        // does not depend on the positions in the displayed list.
        val histIdx = history.indexOfLast { it.role == "assistant" }
        if (histIdx >= 0) history.removeAt(histIdx)
        val userIdx = history.indexOfLast { it.role == "user" }
        // A picture question is asked again with its picture, whose data URI holds the MIME type.
        val imageUrl = (history.getOrNull(userIdx)?.content as? List<*>)?.filterIsInstance<ContentPart>()?.firstNotNullOfOrNull { it.image_url }?.url
        if (userIdx >= 0) history.removeAt(userIdx)
        _state.value = _state.value.copy(messages = msgs)
        // For "data:image/png;base64,AAAA", the data after the comma is "AAAA" and the MIME type
        // between ":" and ";" is "image/png".
        if (imageUrl != null) setPendingImage(imageUrl.substringAfter(","), imageUrl.substringAfter(":").substringBefore(";"))
        // sendMessage adds the user turn back, so it must already be gone from history or the
        // unanswered-user guard would block it.
        // A picture sent without text shows as "[图片]" and goes out again without text.
        if (text.isNotBlank()) sendMessage(if (imageUrl != null && text == "[图片]") "" else text)
    }

    /**
     * Saves on disposal; as with every save, nothing is written while a generation mode is on.
     */
    override fun onCleared() { super.onCleared(); safeSaveHistory() }

    fun clearError() { _state.value = _state.value.copy(errorMessage = null) }

    private fun rollbackFailedSend() {
        // pendingSendId is cleared first, so a second call does nothing.
        val id = pendingSendId ?: return
        pendingSendId = null
        // 从消息列表移除对应消息
        val msgs = _state.value.messages.toMutableList()
        msgs.removeAll { it.id == id }
        // 如果最后一条是内容为空的助手占位消息，也移除
        if (msgs.isNotEmpty() && msgs.last().role == "assistant" && msgs.last().content.isEmpty()) {
            msgs.removeAt(msgs.size - 1)
        }
        _state.value = _state.value.copy(messages = msgs)
        // 从history回退
        if (history.isNotEmpty() && history.last().role == "user") {
            history.removeAt(history.size - 1)
        }
        safeSaveHistory()
    }

    /** 记录通信日志 */
    private fun addCommLog(requestJson: String, responseContent: String, error: String?) {
        // Both id and timestamp come from the clock in milliseconds. The list keeps the newest 50
        // entries.
        val log = CommLog(
            id = System.currentTimeMillis(),
            requestJson = requestJson,
            responseContent = responseContent,
            timestamp = System.currentTimeMillis(),
            error = error
        )
        val logs = (_state.value.commLogs + log).takeLast(50)  // 保留最近50条
        _state.value = _state.value.copy(commLogs = logs)
    }

    /** 记录错误日志 */
    private fun addErrorLog(error: String) {
        val fmt = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
        // Each entry is prefixed with the local time as HH:mm:ss, and only the newest 100 entries
        // are kept.
        val logs = (_state.value.errorLogs + "[${fmt.format(Date())}] $error").takeLast(100)
        _state.value = _state.value.copy(errorLogs = logs)
    }

    /** 清空通信日志 */
    fun clearCommLogs() {
        _state.value = _state.value.copy(commLogs = emptyList())
    }

    /** 清空错误日志 */
    fun clearErrorLogs() {
        _state.value = _state.value.copy(errorLogs = emptyList())
    }
}
