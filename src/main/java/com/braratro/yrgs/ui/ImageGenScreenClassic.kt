/*
 * A Compose screen where the user writes a prompt, picks a model and an output size, and sends
 * them to an image-generation endpoint through gen. The returned image URLs are shown in a
 * two-column grid, and each cell loads its bitmap through loadBitmapFromUrl, which keeps a file
 * copy of each response in the app cache directory. All UI state lives in remembered variables
 * inside ImageGenScreenClassic. The settings dialog writes selectedSize, modelType and the custom
 * dimensions. The size string is derived from them on every recomposition, and the send button
 * reads the current values when it is tapped. RatioSizeIcon draws the small outlined rectangle for
 * each ratio choice.
 */
package com.braratro.yrgs.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.times
import androidx.compose.ui.window.Dialog
import com.braratro.yrgs.data.TokenManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.io.File
import java.net.URLEncoder
import java.util.concurrent.TimeUnit

private val Blue500 = Color(0xFF1A73E8)

/**
 * Holds every piece of screen state in remember, so the values persist across recompositions but
 * not beyond this composable's lifetime. onBack is only wired to the top-left arrow.
 */
@Composable
fun ImageGenScreenClassic(onBack: () -> Unit) {
    val ctx = LocalContext.current
    // Each entry must be two integers joined by a colon, because RatioSizeIcon splits and parses
    // it. The same string is also sent to the server as the size.
    val ratios = listOf("1:1", "4:3", "3:4", "16:9", "9:16")
    // The first element of each pair is the value stored in modelType and later mapped by gen. The
    // second element is only the button label.
    val modelTypes = listOf("fast" to "模型1", "quality" to "模型2")
    var selectedSize by remember { mutableStateOf("1:1") }
    var modelType by remember { mutableStateOf("fast") }
    var customWidth by remember { mutableStateOf("") }
    var customHeight by remember { mutableStateOf("") }
    var prompt by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var isGenerating by remember { mutableStateOf(false) }
    var generatedUrls by remember { mutableStateOf(listOf<String>()) }
    var showSettings by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // A custom size falls back to 1024 for any side that does not parse as an integer. For
    // example, width "800" with an empty height gives "800x1024", and "abc" with "600" gives
    // "1024x600". Any other selection passes through unchanged, for example "16:9".
    val size = if (selectedSize == "custom") ("${customWidth.toIntOrNull() ?: 1024}x${customHeight.toIntOrNull() ?: 1024}")
    else selectedSize

    fun startGenerate() {
        error = null
        scope.launch {
            isGenerating = true
            try {
                val urls = withContext(Dispatchers.IO) { gen(prompt, size, modelType) }
                generatedUrls = urls
            } catch (e: Exception) {
                error = e.message
            } finally {
                isGenerating = false
            }
        }
    }

    // Settings dialog
    if (showSettings) {
        // The buttons inside write state directly, so every choice takes effect immediately. Both
        // dismissing and the confirm button only close the dialog, and neither one restores
        // earlier values.
        Dialog(onDismissRequest = { showSettings = false }) {
            Surface(
                shape = RoundedCornerShape(20.dp),
                color = Color(0xFFF5F5F5),
                modifier = Modifier.fillMaxWidth(0.88f)
            ) {
                Column(Modifier.padding(20.dp)) {
                    Text("模式/分辨率", fontSize = 18.sp, fontWeight = FontWeight.Bold, color = Color.Black)
                    Spacer(Modifier.height(16.dp))
                    Text("模型选择", fontSize = 14.sp, fontWeight = FontWeight.Medium, color = Color.Black)
                    Spacer(Modifier.height(8.dp))
                    Row(horizontalArrangement = Arrangement.SpaceEvenly, modifier = Modifier.fillMaxWidth()) {
                        // The button whose key equals modelType gets the blue fill and white text.
                        // The others are transparent with black text.
                        for ((mt, mtLabel) in modelTypes) {
                            TextButton(
                                onClick = { modelType = mt },
                                colors = ButtonDefaults.textButtonColors(
                                    containerColor = if (modelType == mt) Blue500 else Color.Transparent,
                                    contentColor = if (modelType == mt) Color.White else Color.Black
                                ),
                                shape = RoundedCornerShape(8.dp),
                                modifier = Modifier.size(80.dp)
                            ) { Text(mtLabel, fontSize = 13.sp) }
                        }
                    }
                    Spacer(Modifier.height(14.dp))
                    Text("输出比例", fontSize = 14.sp, fontWeight = FontWeight.Medium, color = Color.Black)
                    Spacer(Modifier.height(8.dp))
                    Row(horizontalArrangement = Arrangement.SpaceEvenly, modifier = Modifier.fillMaxWidth()) {
                        // Each of the five ratio buttons has weight(1f), so they split the row
                        // width equally whatever their content.
                        for (r in ratios) {
                            TextButton(
                                onClick = { selectedSize = r },
                                colors = ButtonDefaults.textButtonColors(
                                    containerColor = if (selectedSize == r) Blue500 else Color.Transparent,
                                    contentColor = if (selectedSize == r) Color.White else Color.Black
                                ),
                                shape = RoundedCornerShape(8.dp),
                                modifier = Modifier.weight(1f)
                            ) {
                                // Only entries from ratios reach RatioSizeIcon here, and each of them
                                // parses as two integers.
                                RatioSizeIcon(shape = r, color = if (selectedSize == r) Color.White else Color.LightGray)
                                Spacer(Modifier.height(2.dp))
                                Text(r, fontSize = 11.sp)
                            }
                        }
                    }
                    Spacer(Modifier.height(10.dp))
                    TextButton(
                        onClick = { selectedSize = "custom" },
                        colors = ButtonDefaults.textButtonColors(
                            containerColor = if (selectedSize == "custom") Blue500 else Color.Transparent,
                            contentColor = if (selectedSize == "custom") Color.White else Color.Black
                        ),
                        shape = RoundedCornerShape(8.dp),
                        modifier = Modifier.fillMaxWidth()
                    ) { Text("自定义尺寸") }
                    // The custom fields appear only while "custom" is selected. Their text stays
                    // in state after switching back to a ratio, so it reappears when custom is
                    // chosen again.
                    if (selectedSize == "custom") {
                        Spacer(Modifier.height(8.dp))
                        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            // No keyboard type or filter is set, so any text is accepted here.
                            // Non-integer input is only handled later by the 1024 fallback in the
                            // size derivation.
                            OutlinedTextField(
                                value = customWidth,
                                onValueChange = { customWidth = it },
                                label = { Text("宽度") },
                                singleLine = true,
                                shape = RoundedCornerShape(8.dp),
                                modifier = Modifier.weight(1f)
                            )
                            Text(" × ", modifier = Modifier.padding(horizontal = 8.dp), color = Color.Black)
                            OutlinedTextField(
                                value = customHeight,
                                onValueChange = { customHeight = it },
                                label = { Text("高度") },
                                singleLine = true,
                                shape = RoundedCornerShape(8.dp),
                                modifier = Modifier.weight(1f)
                            )
                        }
                    }
                    Spacer(Modifier.height(16.dp))
                    TextButton(
                        onClick = { showSettings = false },
                        colors = ButtonDefaults.textButtonColors(containerColor = Blue500, contentColor = Color.White),
                        shape = RoundedCornerShape(8.dp),
                        modifier = Modifier.fillMaxWidth()
                    ) { Text("确定", fontSize = 15.sp) }
                }
            }
        }
    }

    // The top bar and input row keep their natural height. The grid area takes the rest through
    // weight(1f), and the error text sits between the grid and the input row.
    Column(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        // Top bar
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回", tint = Color.White) }
            Surface(shape = RoundedCornerShape(20.dp), color = Color(0xFF2C2C2E)) {
                Row(modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.Settings, null, tint = Color.White, modifier = Modifier.size(14.dp))
                    Spacer(Modifier.width(4.dp))
                    Text("AI 图像生成", fontSize = 13.sp, fontWeight = FontWeight.Bold, color = Color.White)
                }
            }
        }

        // Image grid
        Column(modifier = Modifier.weight(1f)) {
            // The placeholder shows only when there are no URLs and no request is running. During
            // a first request the empty grid branch is shown instead.
            if (generatedUrls.isEmpty() && !isGenerating) {
                Column(modifier = Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
                    Text("🎨", fontSize = 48.sp)
                    Spacer(Modifier.height(12.dp))
                    Text("选择比例和模式，输入描述后生成图片", color = Color.LightGray)
                    Spacer(Modifier.height(16.dp))
                    Text("固定代金券：5张/次", fontSize = 12.sp, color = Color.LightGray)
                }
            } else {
                // The grid uses two fixed columns, and each square cell is sized by the column
                // width through aspectRatio(1f).
                LazyVerticalGrid(
                    columns = GridCells.Fixed(2),
                    modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp),
                    contentPadding = PaddingValues(bottom = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Each cell has its own bitmap state, which starts as null so the spinner
                    // shows until the load assigns a result.
                    items(generatedUrls) { url ->
                        var bmp by remember { mutableStateOf<Bitmap?>(null) }
                        // The load runs on the IO dispatcher in the screen-level scope, not the
                        // effect's own scope, so leaving the cell does not cancel it. A failure is
                        // shown as the error text.
                        LaunchedEffect(url) {
                            scope.launch {
                                try {
                                    bmp = withContext(Dispatchers.IO) { loadBitmapFromUrl(url, ctx) }
                                } catch (e: Exception) { error = e.message ?: "图片加载失败" }
                            }
                        }
                        Surface(
                            shape = RoundedCornerShape(16.dp),
                            color = Color(0xFF2C2C2E),
                            modifier = Modifier.fillMaxWidth().aspectRatio(1f)
                        ) {
                            // The non-null read below relies on this check within the same
                            // composition pass.
                            if (bmp != null) {
                                Image(
                                    bitmap = bmp!!.asImageBitmap(),
                                    contentDescription = null,
                                    modifier = Modifier.fillMaxSize(),
                                    contentScale = ContentScale.Crop
                                )
                            } else {
                                Box(contentAlignment = Alignment.Center, modifier = Modifier.fillMaxSize()) {
                                    CircularProgressIndicator(modifier = Modifier.size(28.dp), color = Blue500, strokeWidth = 3.dp)
                                }
                            }
                        }
                    }
                }
            }
        }

        // The message stays on screen until another failure overwrites it. The shown code does not
        // clear it when a new send starts.
        if (error != null) {
            Text(error!!, color = Color.Red, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp))
        }

        // Prompt input + send
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            IconButton(onClick = { showSettings = true }) { Icon(Icons.Default.Settings, "设置", tint = Color.White) }
            // The take(500) in onValueChange also truncates pasted text, so the prompt never
            // exceeds 500 characters.
            OutlinedTextField(
                value = prompt,
                onValueChange = { prompt = it.take(500) },
                placeholder = { Text("描述图片内容... (最多500字)", color = Color.LightGray) },
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(24.dp),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                singleLine = false,
                maxLines = 4,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedContainerColor = Color.White, unfocusedContainerColor = Color.White,
                    focusedBorderColor = Color.DarkGray, unfocusedBorderColor = Color(0xFFE0E0E0)
                )
            )
            // The button is enabled only when no request is running and the prompt is not blank,
            // which also blocks a second send while one is in flight.
            IconButton(onClick = {
                // Keep the prompt text before the field is cleared
                val t = prompt
                if (t.isBlank()) error = "请输入描述"
                else {
                    // The field is cleared at once, and the request uses the captured copy t.
                    prompt = ""
                    scope.launch {
                        isGenerating = true
                        try {
                            // size and modelType are the values from the composition in which this
                            // click handler was created, that is, the settings in effect when the
                            // button was tapped.
                            val urls = withContext(Dispatchers.IO) { gen(t, size, modelType) }
                            // The new list replaces the old one, so earlier images leave the grid
                            // and the new cells start their own loads.
                            generatedUrls = urls
                        } catch (e: Exception) {
                            error = e.message
                        } finally {
                            isGenerating = false
                        }
                    }
                }
            }, enabled = !isGenerating && prompt.isNotBlank()) {
                // The tint tracks only the prompt text, so while a request runs with a non-blank
                // prompt the icon stays blue even though the button is disabled.
                Icon(Icons.AutoMirrored.Filled.Send, "发送", tint = if (prompt.isNotBlank()) Blue500 else Color.LightGray)
            }
        }
    }
}

/**
 * Draws an outlined box whose sides are twice the ratio numbers in dp, with each number first
 * raised to at least 14dp. For example, 16:9 gives 32×28dp, 1:1 gives 28×28dp, and 9:16 gives
 * 28×32dp.
 */
@Composable
private fun RatioSizeIcon(shape: String, color: Color) {
    // Destructuring reads the first two parts. A string with fewer than two parts, or with a
    // non-integer part, throws here.
    val (w, h) = shape.split(":").map { it.toInt() }
    Surface(
        shape = RoundedCornerShape(3.dp),
        border = BorderStroke(1.5.dp, color),
        color = Color.Transparent,
        modifier = Modifier.width(2 * w.dp.coerceAtLeast(14.dp)).height(2 * h.dp.coerceAtLeast(14.dp))
    ) {}
}

/**
 * Returns a bitmap for the URL, reading from a cache file when one exists and otherwise
 * downloading and storing the bytes. Network exceptions from execute are not caught here, so they
 * reach the caller's catch and become the screen's error text.
 */
private suspend fun loadBitmapFromUrl(url: String, ctx: Context): Bitmap? {
    // Try cache first
    val cacheKey = URLEncoder.encode(url, "UTF-8").take(200)
    // The file name is the URL-encoded URL cut to its first 200 characters, with a fixed prefix,
    // placed in the app cache directory.
    val cacheFile = File(ctx.cacheDir, "imggen_$cacheKey")
    // A cache hit decodes the stored file and makes no network request.
    if (cacheFile.exists()) {
        return BitmapFactory.decodeFile(cacheFile.absolutePath)
    }
    // Fetch and cache
    val client = OkHttpClient()
    val request = Request.Builder().url(url).build()
    val resp = client.newCall(request).execute()
    if (resp.isSuccessful) {
        // A success with no body returns null and writes no cache file.
        val bytes = resp.body?.bytes() ?: return null
        // The raw bytes are stored before decoding, so the cache holds exactly what the server
        // sent.
        cacheFile.writeBytes(bytes)
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }
    // A non-2xx response is closed and returns null instead of throwing, which leaves that cell's
    // spinner showing.
    resp.close()
    return null
}

// ── Auth HTTP helper ──
internal suspend fun gen(prompt: String, size: String, model: String): List<String> {
    // Sends one authenticated generation request and returns the URL list from the JSON reply.
    // With no token, it throws before any network work. The call blocks on execute, so callers
    // here run it inside withContext(Dispatchers.IO).
    val token = TokenManager.getToken() ?: throw Exception("未登录")
    val body = JSONObject().apply {
        put("prompt", prompt)
        put("size", size)
        // Only one image is requested, but the reply is still read as an array, so any number of
        // returned URLs would all be shown.
        put("n", 1)
        // "fast" is sent as "seedream", anything else as "quality"
        put("model", if (model == "fast") "seedream" else "quality")
    }.toString().toRequestBody("application/json".toMediaType())
    // The token goes into a standard Bearer Authorization header.
    val req = Request.Builder().url("https://api.example/api/image-gen").post(body)
        .header("Authorization", "Bearer $token").build()
    // Longer read timeout for the non-fast model
    val readTimeout = if (model == "fast") 90L else 180L
    // Connecting may take 15 seconds. Reading waits 90 seconds for "fast" and 180 seconds for
    // every other model value.
    val client = OkHttpClient.Builder().connectTimeout(15L, TimeUnit.SECONDS)
        .readTimeout(readTimeout, TimeUnit.SECONDS).build()
    val resp = client.newCall(req).execute()
    // A missing body becomes "{}", so the error path below can still parse it.
    val rb = resp.body?.string() ?: "{}"
    if (resp.isSuccessful) {
        // A success reply without a "urls" array throws a JSONException, which the caller shows as
        // the error text.
        val arr = JSONObject(rb).getJSONArray("urls")
        return (0 until arr.length()).map { arr.getString(it) }
    }
    // Picks the failure message in three steps. A non-JSON body such as an HTML error page keeps
    // this default. A JSON body with an "error" field uses that field. A JSON body without it,
    // including the "{}" substitute, uses the optString default.
    var err = "服务器错误"
    try {
        err = JSONObject(rb).optString("error", "生成失败")
    } catch (_: Exception) { }
    throw Exception(err)
}
