/*
 * Draws the chat screen from ChatViewModel state and turns each user action into a view model
 * call. State flows one way: it is collected at the top, each control reads from it, and each
 * control calls methods such as sendMessage, toggleSearch or setPendingImage. A side drawer
 * switches modes and opens a communication or error log dialog, tracked by the local logDialog
 * value. The image picker reads the chosen file, Base64-encodes it and hands it to the view model
 * as the pending image. MessageBubble and WebGenResultCard draw single items.
 */
package com.braratro.yrgs.ui

import android.graphics.BitmapFactory
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AddPhotoAlternate
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Private to this file; other files declare their own copy with the same value.
 */
private val Blue500 = Color(0xFF1A73E8)

/**
 * TopAppBar is still marked experimental in Material 3.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatScreen(viewModel: ChatViewModel) {
    // Every new state emitted by the view model recomposes the whole screen.
    val state by viewModel.state.collectAsState()
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val snackbarHostState = remember { SnackbarHostState() }
    // The auto-scroll effect below also uses this list state to jump to the newest message.
    val listState = rememberLazyListState()
    // Which log dialog is open: "comm", "error" or none.
    val logDialog = remember { mutableStateOf<String?>(null) }

    // GetContent returns a null uri when the user backs out, and in that case nothing happens.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch {
            // A thrown exception and a missing stream both end up as null, so one error path
            // covers both.
            val bytes = try {
                // The file is read on the IO dispatcher so a large image does not block the UI
                // thread.
                withContext(Dispatchers.IO) { ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() } }
            } catch (_: Exception) { null }
            // NO_WRAP keeps the Base64 text free of line breaks. If the resolver cannot report a
            // MIME type, "image/jpeg" is used.
            if (bytes == null) showImageReadError(snackbarHostState)
            else viewModel.setPendingImage(Base64.encodeToString(bytes, Base64.NO_WRAP), ctx.contentResolver.getType(uri) ?: "image/jpeg")
        }
    }

    // Keyed on the message text, so the same error twice in a row does not show again. A new error
    // cancels the snackbar still running for the old one.
    LaunchedEffect(state.errorMessage) { state.errorMessage?.let { showChatError(snackbarHostState, it, viewModel) } }
    // This runs again when a message is added or when the last message grows while streaming. For
    // example, a reply going from 10 to 25 characters re-runs it and keeps the bottom in view.
    LaunchedEffect(state.messages.size, state.messages.lastOrNull()?.content?.length) {
        // This jumps straight to the item without animating.
        if (state.messages.isNotEmpty()) listState.scrollToItem(state.messages.lastIndex)
    }

    // Each drawer item does its action and then closes the drawer in a launched coroutine. launch
    // returns at once, so the order of the two calls within a click does not delay the action.
    ModalNavigationDrawer(drawerState = drawerState, drawerContent = {
        ModalDrawerSheet {
            Text("Gus", fontSize = 20.sp, modifier = Modifier.padding(16.dp))
            // History is cleared first, then the drawer closes.
            NavigationDrawerItem(label = { Text("新对话") }, selected = false, onClick = {
                viewModel.clearHistory(); scope.launch { closeDrawerAfterNewChat(drawerState) }
            })
            // The label, selected state and action all follow webGenMode, so the same item enters
            // and exits the mode.
            NavigationDrawerItem(label = { Text(if (state.webGenMode) "退出网页生成" else "网页生成") }, selected = state.webGenMode, onClick = {
                if (state.webGenMode) viewModel.exitWebGen() else viewModel.enterWebGen()
                scope.launch { closeDrawerAfterWebGen(drawerState) }
            })
            // enterImageGen still runs in this same click, even though it comes after the launch
            // call.
            NavigationDrawerItem(label = { Text("图文创作") }, selected = false, onClick = {
                scope.launch { closeDrawerAfterImageGen(drawerState) }; viewModel.enterImageGen()
            })
            // The dialog is drawn outside the drawer, so it stays open after the drawer closes.
            NavigationDrawerItem(label = { Text("通信日志") }, selected = false, onClick = {
                logDialog.value = "comm"; scope.launch { closeDrawerAfterCommLog(drawerState) }
            })
            // Setting logDialog to "error" shows the error log dialog at the end of ChatScreen.
            NavigationDrawerItem(label = { Text("错误日志") }, selected = false, onClick = {
                logDialog.value = "error"; scope.launch { closeDrawerAfterErrorLog(drawerState) }
            })
        }
    }) {
        // In web generation mode the top bar gains a new-page button. Regenerate is enabled only
        // while nothing is loading and at least one assistant message exists.
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text(if (state.webGenMode) "网页生成" else "Gus") },
                    navigationIcon = { IconButton(onClick = { scope.launch { openDrawer(drawerState) } }) { Icon(Icons.Filled.Menu, "菜单") } },
                    actions = {
                        if (state.webGenMode) TextButton(onClick = { viewModel.newWebGenPage() }) { Text("新页面") }
                        IconButton(onClick = { viewModel.regenerate() }, enabled = !state.isLoading && state.messages.any { it.role == "assistant" }) {
                            // Pressing regenerate calls viewModel.regenerate.
                            Icon(Icons.Filled.Refresh, "重新生成")
                        }
                        IconButton(onClick = { viewModel.toggleAutoSpeak() }) {
                            // The icon and its description both show the current autoSpeak
                            // setting.
                            Icon(if (state.autoSpeak) Icons.AutoMirrored.Filled.VolumeUp else Icons.AutoMirrored.Filled.VolumeOff, if (state.autoSpeak) "自动朗读：开" else "自动朗读：关")
                        }
                    }
                )
            },
            snackbarHost = { SnackbarHost(snackbarHostState) }
        ) { padding ->
            Column(modifier = Modifier.fillMaxSize().padding(padding)) {
                // weight(1f) gives the list all the height the image preview, chips and input row
                // leave free.
                LazyColumn(state = listState, modifier = Modifier.weight(1f).fillMaxWidth().padding(horizontal = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    val messages = state.messages
                    // One item per message index; ChatMessageItem receives the whole list plus the
                    // index.
                    items(messages.size, contentType = ItemContentTypeLookup(NullItemFunction, messages)) { index ->
                        ChatMessageItem(messages, index, viewModel)
                    }
                }
                // The preview row appears only while a pending image is set. Its decoded bitmap is
                // cached per Base64 string.
                state.pendingImageB64?.let { b64 ->
                    val bmp = remember(b64) { Base64.decode(b64, Base64.NO_WRAP).let { BitmapFactory.decodeByteArray(it, 0, it.size) } }
                    Row(modifier = Modifier.padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                        // decodeByteArray returns null for bytes it cannot decode, and then a text
                        // placeholder is shown instead.
                        if (bmp != null) Image(bmp.asImageBitmap(), "待发送图片", modifier = Modifier.size(56.dp))
                        else Text("[图片]")
                        // Removing the preview clears the pending image in the view model, so it
                        // is not sent.
                        IconButton(onClick = { viewModel.clearPendingImage() }) { Icon(Icons.Filled.Close, "移除图片") }
                    }
                }
                Row(modifier = Modifier.padding(horizontal = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The chip shows enhancedMode from state; a click only asks the view model to
                    // toggle it.
                    FilterChip(selected = state.enhancedMode, onClick = { viewModel.toggleEnhanced() }, label = { Text("深度思考") })
                    // The search chip works the same way, through searchMode and toggleSearch.
                    FilterChip(selected = state.searchMode, onClick = { viewModel.toggleSearch() }, label = { Text("联网搜索") })
                }
                Row(modifier = Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = { picker.launch("image/*") }) { Icon(Icons.Filled.AddPhotoAlternate, "选择图片") }
                    // The change callback is remembered, so recompositions reuse one instance, and
                    // a new one is made only when viewModel changes.
                    OutlinedTextField(
                        value = state.inputText,
                        onValueChange = remember(viewModel) { InputChangeForwarder(viewModel) },
                        placeholder = { Text(if (state.webGenMode) "描述你想要的网页" else "输入消息") },
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(24.dp),
                        maxLines = 4,
                    )
                    // Sending is blocked both while a request is loading and while a reply is
                    // streaming. Otherwise it sends the text currently in the field.
                    IconButton(onClick = { viewModel.sendMessage(state.inputText) }, enabled = !state.isLoading && !state.isStreaming) {
                        Icon(Icons.AutoMirrored.Filled.Send, "发送", tint = Blue500)
                    }
                }
            }
        }
    }

    // A null value, or any string other than "comm" or "error", shows no dialog.
    when (logDialog.value) {
        "comm" -> LogDialog("通信日志", onClear = { viewModel.clearCommLogs() }, onClose = { logDialog.value = null }) {
            val logs = state.commLogs
            // This lives inside the dialog body, so closing and reopening the dialog resets which
            // entry is expanded.
            val expandedLogId = remember { mutableStateOf<Long?>(null) }
            // The item content is built from the current logs, the expanded id and the clipboard.
            val content = LogItemsContent(logs, expandedLogId, LocalClipboardManager.current)
            // The height cap keeps a long log scrollable inside the dialog instead of stretching
            // it.
            LazyColumn(modifier = Modifier.heightIn(max = 480.dp)) {
                // Items are keyed by log id, so the list keeps each entry's position as logs are
                // added or cleared.
                items(logs.size, key = LogItemsKey({ it.id }, logs), contentType = LogItemsContentType(LogItemsDefaultContentType, logs)) { content(this, it) }
            }
        }
        "error" -> LogDialog("错误日志", onClear = { viewModel.clearErrorLogs() }, onClose = { logDialog.value = null }) {
            // The error log has no expanded state; each entry goes straight to text item content.
            val logs = state.errorLogs
            val content = TextItemsContent(logs, LocalClipboardManager.current)
            LazyColumn(modifier = Modifier.heightIn(max = 480.dp)) {
                // Unlike the comm log, these items have no key, so they are tracked by index.
                items(logs.size, contentType = TextItemsContentType(TextItemsDefaultContentType, logs)) { content(this, it) }
            }
        }
    }
}

/**
 * Close and tapping outside both call onClose. The clear button only calls onClear and leaves the
 * dialog open.
 */
@Composable
private fun LogDialog(title: String, onClear: () -> Unit, onClose: () -> Unit, body: @Composable () -> Unit) {
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(title) },
        text = body,
        confirmButton = { TextButton(onClick = onClose) { Text("关闭") } },
        dismissButton = { TextButton(onClick = onClear) { Text("清空") } },
    )
}

/**
 * One chat bubble: the user's on the right in blue, the assistant's on the left with speak and
 * follow-up actions.
 */
@Composable
fun MessageBubble(msg: DisplayMessage, onFollowUp: (String) -> Unit) {
    // Any role other than "user" is drawn as the assistant.
    val isUser = msg.role == "user"
    val scope = rememberCoroutineScope()
    // Each bubble tracks its own manual read-aloud, so one bubble reading does not disable the
    // others.
    val manualSpeaking = remember { mutableStateOf(false) }
    Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = if (isUser) Alignment.End else Alignment.Start) {
        // Bubbles are capped at 300dp wide so long text wraps.
        Surface(shape = RoundedCornerShape(12.dp), color = if (isUser) Blue500 else Color(0xFFF1F3F4), modifier = Modifier.widthIn(max = 300.dp)) {
            Column(modifier = Modifier.padding(10.dp)) {
                msg.imageB64?.let { b64 ->
                    val bmp = remember(b64) { Base64.decode(b64, Base64.NO_WRAP).let { BitmapFactory.decodeByteArray(it, 0, it.size) } }
                    // An image that cannot be decoded is left out without any placeholder.
                    if (bmp != null) Image(bmp.asImageBitmap(), "图片", modifier = Modifier.size(160.dp))
                }
                Text(msg.content, color = if (isUser) Color.White else Color.Black, fontSize = 15.sp)
            }
        }
        // The speak and follow-up actions show only on assistant messages with visible text, so an
        // empty reply still streaming has none.
        if (!isUser && msg.content.isNotBlank()) {
            Row {
                // The flag is set before launching, so the button is disabled at once and a double
                // tap cannot start two readings. The coroutine is cancelled if the bubble leaves
                // composition.
                TextButton(onClick = {
                    manualSpeaking.value = true
                    scope.launch { speakText(msg.content, manualSpeaking) }
                }, enabled = !manualSpeaking.value) { Text(if (manualSpeaking.value) "朗读中" else "朗读", fontSize = 12.sp) }
                // The whole message text goes to onFollowUp.
                TextButton(onClick = { onFollowUp(msg.content) }) { Text("追问", fontSize = 12.sp) }
            }
        }
    }
}

/**
 * The result of web page generation: the preview link, opened in the browser.
 */
@Composable
fun WebGenResultCard(url: String) {
    val uriHandler = LocalUriHandler.current
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text("网页已生成", fontSize = 15.sp, color = Color.Black)
            Text(url, fontSize = 12.sp, color = Color.Gray)
            Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) {
                // The link is handed to the platform URI handler, which opens it outside the app.
                TextButton(onClick = { uriHandler.openUri(url) }) { Text("打开预览", color = Blue500) }
            }
        }
    }
}
