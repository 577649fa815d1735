/*
 * Builds a Compose screen where the user types a prompt, adjusts model, ratio and resolution in a
 * settings dialog, starts image generation and sees the resulting URLs in a grid. All state lives
 * in remembered MutableState holders created in ImageGenScreen and is passed by reference to the
 * helpers, so the dialog, input bar and grid read and write the same values. On every
 * recomposition the screen derives a size string from model, ratio and resolution. Send and retry
 * both hand that string and the prompt to onGenerateClick, which launches generateImages in the
 * screen's coroutine scope.
 */
package com.braratro.yrgs.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private val Blue500 = Color(0xFF1A73E8)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ImageGenScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    // Coroutines launched from this scope are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    val prompt = remember { mutableStateOf("") }
    val modelType = remember { mutableStateOf("fast") }
    val selectedRatio = remember { mutableIntStateOf(0) }
    val resolution = remember { mutableStateOf("2K") }
    val isGenerating = remember { mutableStateOf(false) }
    val generatedUrls = remember { mutableStateOf(emptyList<String>()) }
    val error = remember { mutableStateOf<String?>(null) }
    val showSettings = remember { mutableStateOf(false) }
    // Custom sides are kept as raw text and only parsed when the size is derived, so invalid input
    // never throws.
    val customW = remember { mutableStateOf("16") }
    val customH = remember { mutableStateOf("9") }
    val customErr = remember { mutableStateOf<String?>(null) }

    // Any modelType other than "fast" takes the quality path for both the ratio list and the size
    // formula.
    val isFast = modelType.value == "fast"
    val ratios = if (isFast) fastRatios else qualityRatios
    // selectedRatio is an index into whichever ratio list matches the current model.
    val ratio = ratios[selectedRatio.intValue]
    // Only the quality custom branch reads maxRatio, where 3 limits custom ratios to between 1:3
    // and 3:1.
    val maxRatio = if (isFast) 16f else 3f

    // Requested image size, derived from the model, the chosen ratio and the resolution
    val size = if (isFast) {
        // With w == 0 on the fast model, the resolution label itself, such as "2K", is sent as the
        // size.
        if (ratio.w == 0) {
            resolution.value
        } else if (ratio.w > 0) {
            // Unknown resolution labels fall back to the 2K multiplier of 4.
            val multiplier = when (resolution.value) { "2K" -> 4; "3K" -> 9; "4K" -> 16; else -> 4 }
            // baseT scales the ratio to about multiplier million pixels, e.g. 16:9 at 2K gives
            // sqrt(4,000,000 / 144) ≈ 166.67.
            val baseT = sqrt(multiplier * 1_000_000.0 / (ratio.w * ratio.h))
            // Both sides round down to multiples of 16, so 16:9 at 2K gives 2666.67 → 2656 and
            // 1500 → 1488, i.e. "2656x1488".
            val width = (ratio.w * baseT).let { (it / 16).toInt() * 16 }
            val height = (ratio.h * baseT).let { (it / 16).toInt() * 16 }
            "${width}x${height}"
        } else {
            // The fast custom path never reports a ratio error, so any message left over from the
            // quality model is cleared.
            customErr.value = null
            val w = customW.value.toIntOrNull()
            val h = customH.value.toIntOrNull()
            // Each side is rounded down to a multiple of 16, e.g. 100 and 50 give "96x48".
            // Unparsable or non-positive input falls back to the resolution label.
            if (w != null && h != null && w > 0 && h > 0) "${w / 16 * 16}x${h / 16 * 16}" else resolution.value
        }
    } else {
        // Only "2K" doubles the quality sizes; every other label uses 1.
        val multiplier = if (resolution.value == "2K") 2 else 1
        if (ratio.w == 0) {
            // On the quality model, w == 0 yields a square of 1024 or 2048.
            val base = 1024 * multiplier
            "${base}x${base}"
        } else if (ratio.w > 0) {
            "${ratio.w * multiplier}x${ratio.h * multiplier}"
        } else {
            val w = customW.value.toIntOrNull()
            val h = customH.value.toIntOrNull()
            if (w != null && h != null && w > 0 && h > 0) {
                val targetPixels = if (resolution.value == "2K") 2048 else 1024
                val ratioVal = w.toFloat() / h
                // Ratios outside the allowed range set the error and fall back to the square size,
                // e.g. 4:1 gives 4 > 3.
                if (ratioVal > maxRatio || ratioVal < 1f / maxRatio) {
                    customErr.value = "比例不可以超过${maxRatio.toInt()}:1"
                    "${1024 * multiplier}x${1024 * multiplier}"
                } else {
                    customErr.value = null
                    // The longer side gets targetPixels and the shorter side is scaled by the
                    // ratio and rounded down to 16. For 16:9 at 2K, 2048 * 9 / 16 = 1152, giving
                    // "2048x1152".
                    val targetW = if (w >= h) targetPixels else (targetPixels * w / h / 16) * 16
                    val targetH = if (h >= w) targetPixels else (targetPixels * h / w / 16) * 16
                    // The clamp keeps each side between 320 and 2560, whatever the custom ratio
                    // produces.
                    val clampedW = targetW.coerceIn(320, 2560)
                    val clampedH = targetH.coerceIn(320, 2560)
                    "${clampedW}x${clampedH}"
                }
            } else {
                // Empty or invalid custom input is not shown as an error; it quietly falls back to
                // the square size.
                customErr.value = null
                "${1024 * multiplier}x${1024 * multiplier}"
            }
        }
    }

    Column(modifier = Modifier.fillMaxSize().background(Color.White), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {

        TopAppBar(title = { Text("图文创作", color = Color.Black) }, navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.Filled.ArrowBack, "返回") } }, colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.White, titleContentColor = Color.Black))

        if (showSettings.value) {
            // The dialog content receives the derived size along with the same state holders the
            // screen reads.
            AlertDialog(
                onDismissRequest = { hideSettings(showSettings) },
                confirmButton = { SettingsToggle(showSettings) },
                title = { Text("设置") },
                text = { ImageGenOptions(isFast, ratios, size, modelType, selectedRatio, resolution, customW, customH, customErr) },
            )
        }

        // weight(1f) lets the content area take all height between the top bar and the input bar.
        Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            error.value?.let { errMsg ->
                Column(modifier = Modifier.padding(16.dp)) {
                    Text(errMsg, color = Color.Red, fontSize = 13.sp)
                    Spacer(Modifier.height(8.dp))
                    // Retry goes through the same handler as send, with the current size and
                    // prompt.
                    TextButton(onClick = { onGenerateClick(scope, error, isGenerating, size, prompt, modelType, generatedUrls) }) { Text("重试") }
                }
            }

            // The spinner is drawn in the same Box, on top of any error text or grid.
            if (isGenerating.value) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        CircularProgressIndicator(color = Blue500)
                        Spacer(Modifier.height(12.dp))
                        Text("生成中...", color = Color.Gray, fontSize = 14.sp)
                    }
                }
            }

            if (generatedUrls.value.isNotEmpty()) {
                // A single result gets one full-width column; two or more are laid out two per
                // row.
                LazyVerticalGrid(
                    columns = GridCells.Fixed(if (generatedUrls.value.size == 1) 1 else 2),
                    modifier = Modifier.fillMaxSize().padding(8.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    generatedGridContent(generatedUrls, scope, ctx, this)
                }
            }

            // The hint shows only when there is no run, no result and no error.
            if (!isGenerating.value && generatedUrls.value.isEmpty() && error.value == null) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("输入描述，点击发送生成图片", color = Color.LightGray, fontSize = 14.sp)
                }
            }
        }

        // The union of the keyboard and navigation-bar insets keeps the input bar above whichever
        // is taller.
        Surface(modifier = Modifier.windowInsetsPadding(WindowInsets.ime.union(WindowInsets.navigationBars)), tonalElevation = 3.dp, shadowElevation = 8.dp) {
            inputBar(scope, size, showSettings, prompt, error, isGenerating, generatedUrls, modelType)
        }
    }
}

/**
 * Send and retry: a fresh run that clears the error and the old images first.
 */
private fun onGenerateClick(scope: CoroutineScope, error: MutableState<String?>, isGenerating: MutableState<Boolean>, size: String, prompt: MutableState<String>, modelType: MutableState<String>, generatedUrls: MutableState<List<String>>) {
    // size is the string computed at the last composition, while prompt.value is read when the
    // click happens.
    scope.launch { generateImages(isGenerating, error, generatedUrls, prompt.value, size, modelType) }
}

@Composable
private fun inputBar(scope: CoroutineScope, size: String, showSettings: MutableState<Boolean>, prompt: MutableState<String>, error: MutableState<String?>, isGenerating: MutableState<Boolean>, generatedUrls: MutableState<List<String>>, modelType: MutableState<String>) {
    Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = { showSettings.value = true }) { Icon(Icons.Filled.Settings, "设置") }
        OutlinedTextField(
            value = prompt.value,
            onValueChange = { prompt.value = it },
            placeholder = { Text("描述图片内容...") },
            modifier = Modifier.weight(1f),
            shape = RoundedCornerShape(24.dp),
            maxLines = 4,
        )
        // Sending needs a non-blank prompt and no run already in progress.
        IconButton(onClick = { onGenerateClick(scope, error, isGenerating, size, prompt, modelType, generatedUrls) }, enabled = !isGenerating.value && prompt.value.isNotBlank()) {
            // The tint follows only the prompt, so the icon stays blue while a run disables the
            // button.
            Icon(Icons.AutoMirrored.Filled.Send, "发送", tint = if (prompt.value.isNotBlank()) Blue500 else Color.LightGray)
        }
    }
}

private fun generatedGridContent(generatedUrls: MutableState<List<String>>, scope: CoroutineScope, ctx: Context, grid: LazyGridScope) {
    // The list is read once, so the item count and the items' list come from the same snapshot.
    val urls = generatedUrls.value
    grid.items(urls.size, contentType = ItemContentTypeLambda(NullItemFunction, urls)) { index ->
        ImageGenItemContent(urls, index, scope, ctx)
    }
}
