/*
 * Runs gen on the IO dispatcher and reports progress, URLs or the failure message through the
 * caller's Compose states.
 */
package com.braratro.yrgs.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun generateImages(isGenerating: MutableState<Boolean>, error: MutableState<String?>, generatedUrls: MutableState<List<String>>, prompt: String, size: String, modelType: MutableState<String>) {
    isGenerating.value = true
    error.value = null
    generatedUrls.value = emptyList()
    try {
        generatedUrls.value = withContext(Dispatchers.IO) {
            gen(prompt, size, modelType.value)
        }
    } catch (e: Exception) {
        error.value = e.message ?: "生成失败"
    }
    // Reached after success or any caught Exception, so the busy flag clears either way.
    isGenerating.value = false
}
