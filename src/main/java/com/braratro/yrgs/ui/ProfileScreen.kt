/*
 * Shows and edits the signed-in user's profile in Compose: avatar, nickname, account, phone,
 * signature, balance, voice choice, server-supplied text sections and a logout button. Every value
 * is a remembered MutableState that starts empty or from TokenManager and TtsManager. Two launched
 * effects fill these states when the screen enters composition. The avatar picker, the edit dialog
 * and the refresh button launch more work on the screen's coroutine scope, handing those same
 * state holders to helpers. Failures in the profile load, the three text fetches and the signature
 * save are caught and dropped, so the values already shown stay.
 */
package com.braratro.yrgs.ui

import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.braratro.yrgs.data.TokenManager
import com.braratro.yrgs.data.TtsManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val Blue500 = Color(0xFF1A73E8)

@Composable
fun ProfileScreen(onLogout: () -> Unit, viewModel: ChatViewModel) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Starts from the name TokenManager holds, or empty, so the header has text before the profile
    // arrives.
    val username = remember { mutableStateOf(TokenManager.getUsername() ?: "") }
    val nickname = remember { mutableStateOf("") }
    val signature = remember { mutableStateOf("") }
    val phone = remember { mutableStateOf("") }
    val avatarUrl = remember { mutableStateOf("") }
    val avatarBitmap = remember { mutableStateOf<Bitmap?>(null) }
    val tokens = remember { mutableStateOf(0) }
    val imgLeft = remember { mutableStateOf(0) }
    val webLeft = remember { mutableStateOf(0) }
    // Shown in the balance card heading; it stays "user" until the balance refresh, which is
    // handed this state, changes it.
    val uType = remember { mutableStateOf("user") }
    val announcement = remember { mutableStateOf("") }
    val about = remember { mutableStateOf("") }
    val version = remember { mutableStateOf("") }
    // Mirrors TtsManager's voice so the chips show the current choice; a chip tap updates both.
    val voiceId = remember { mutableStateOf(TtsManager.getVoiceId()) }
    // Which field the edit dialog changes: "nickname", "signature" or none.
    val editing = remember { mutableStateOf<String?>(null) }
    // Working copy for the dialog, seeded from the field's current value when it is tapped, so
    // cancelling leaves the shown value untouched.
    val editText = remember { mutableStateOf("") }

    // Keyed on Unit, so it runs once each time the screen enters composition. The balance refresh
    // sits outside the try, so it still runs when the profile fetch or avatar update throws.
    LaunchedEffect(Unit) {
        try {
            val p = fetchProfile()
            // A null username from the server keeps the stored one; the other fields fall back to
            // empty strings.
            username.value = p.username ?: username.value
            nickname.value = p.nickname.orEmpty()
            signature.value = p.signature.orEmpty()
            phone.value = p.phone.orEmpty()
            avatarUrl.value = p.avatar.orEmpty()
            updateAvatar(avatarUrl, avatarBitmap)
        } catch (_: Exception) { }
        refreshBalance(tokens, imgLeft, webLeft, uType)
    }
    // A separate effect, so the texts load apart from the profile. Each fetch has its own try: one
    // failure blanks only its section, and ProfileSection draws nothing for a blank one.
    LaunchedEffect(Unit) {
        announcement.value = try { withContext(Dispatchers.IO) { fetchAnnouncement() } } catch (_: Exception) { "" }
        about.value = try { withContext(Dispatchers.IO) { fetchAboutText() } } catch (_: Exception) { "" }
        version.value = try { withContext(Dispatchers.IO) { fetchVersion() } } catch (_: Exception) { "" }
    }

    // GetContent yields null when the user backs out, and then nothing is launched. The avatar
    // update runs only after the upload, which is handed avatarUrl, has returned.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch {
            AvatarPickerUpload(ctx, uri, avatarUrl).upload()
            updateAvatar(avatarUrl, avatarBitmap)
        }
    }

    Column(modifier = Modifier.fillMaxSize().background(Color.White).verticalScroll(rememberScrollState()).padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The whole circle opens the picker, limited to image MIME types; the text placeholder
            // shows until a bitmap is set.
            Box(modifier = Modifier.size(64.dp).clip(CircleShape).background(Color(0xFFE8F0FE)).clickable { picker.launch("image/*") }, contentAlignment = Alignment.Center) {
                val bmp = avatarBitmap.value
                if (bmp != null) Image(bmp.asImageBitmap(), "头像", modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                else Text("头像", color = Blue500, fontSize = 12.sp)
            }
            Spacer(Modifier.width(12.dp))
            Column {
                // Falls back to the account name while the nickname is blank; tapping opens the
                // dialog for the nickname.
                Text(nickname.value.ifBlank { username.value }, fontSize = 20.sp, color = Color.Black,
                    modifier = Modifier.clickable { editText.value = nickname.value; editing.value = "nickname" })
                Text("账号：${username.value}", fontSize = 12.sp, color = Color.Gray)
                if (phone.value.isNotBlank()) Text("手机号：${phone.value}", fontSize = 12.sp, color = Color.Gray)
                Text(signature.value.ifBlank { "点击设置签名" }, fontSize = 13.sp, color = Color.DarkGray,
                    modifier = Modifier.clickable { editText.value = signature.value; editing.value = "signature" })
            }
        }
        Spacer(Modifier.size(16.dp))
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(12.dp)) {
                Text("余额（${uType.value}）", fontSize = 15.sp)
                Text("剩余 tokens：${tokens.value}", fontSize = 13.sp)
                Text("图片生成剩余：${imgLeft.value}", fontSize = 13.sp)
                Text("网页生成剩余：${webLeft.value}", fontSize = 13.sp)
                TextButton(onClick = { scope.launch { refreshBalance(tokens, imgLeft, webLeft, uType) } }) { Text("刷新") }
            }
        }
        Spacer(Modifier.size(16.dp))
        Text("语音", fontSize = 15.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Selection compares voiceId with each fixed id, so a stored id that is neither leaves
            // both chips unselected.
            listOf("default" to "系统语音", "mimo" to "云端语音").forEach { (id, label) ->
                FilterChip(selected = voiceId.value == id, onClick = { TtsManager.setVoiceId(id); voiceId.value = id }, label = { Text(label) })
            }
        }
        ProfileSection("公告", announcement.value)
        ProfileSection("关于", about.value)
        ProfileSection("版本", version.value)
        Spacer(Modifier.size(24.dp))
        // The view model's history is cleared before control passes to onLogout.
        Button(onClick = { viewModel.clearHistory(); onLogout() }, modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFD93025))) { Text("退出登录") }
    }

    // The dialog exists only while editing holds a field name; any name other than "nickname" is
    // saved as the signature.
    editing.value?.let { field ->
        AlertDialog(
            onDismissRequest = { editing.value = null },
            title = { Text(if (field == "nickname") "修改昵称" else "修改签名") },
            text = { OutlinedTextField(value = editText.value, onValueChange = { editText.value = it }, singleLine = true) },
            confirmButton = {
                TextButton(onClick = {
                    editing.value = null
                    scope.launch {
                        // editing was cleared before this launch, so the dialog closes at once;
                        // field is the name captured when the dialog was shown.
                        if (field == "nickname") saveNickname(editText, nickname)
                        else saveSignature(editText, signature)
                    }
                }) { Text("保存") }
            },
            dismissButton = { TextButton(onClick = { editing.value = null }) { Text("取消") } },
        )
    }
}

/**
 * Sends the signature on the IO dispatcher and copies editText into the shown signature only once
 * the request returns without throwing. The response is not read. On any exception the old
 * signature stays.
 */
private suspend fun saveSignature(editText: MutableState<String>, signature: MutableState<String>) {
    try {
        withContext(Dispatchers.IO) { sendSignatureUpdate(editText) }
        signature.value = editText.value
    } catch (_: Exception) { }
}

/**
 * Draws a titled block, or nothing at all, spacer included, when the text is blank, so an empty or
 * failed section takes no space.
 */
@Composable
private fun ProfileSection(title: String, text: String) {
    if (text.isBlank()) return
    Spacer(Modifier.size(16.dp))
    Text(title, fontSize = 15.sp)
    Text(text, fontSize = 13.sp, color = Color.DarkGray)
}
