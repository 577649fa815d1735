/*
 * Calls gen on the IO dispatcher with the current prompt, size and model, storing the resulting
 * URLs or the exception message in Compose state.
 */
package com.braratro.yrgs.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun runImageGeneration(
    isGenerating: MutableState<Boolean>,
    size: String,
    promptState: MutableState<String>,
    modelTypeState: MutableState<String>,
    generatedUrls: MutableState<List<String>>,
    errorState: MutableState<String?>
) {
    isGenerating.value = true
    try {
        val urls = withContext(Dispatchers.IO) { gen(promptState.value, size, modelTypeState.value) }
        generatedUrls.value = urls
    } catch (e: Exception) {
        errorState.value = e.message
    }
    // Reset on both paths; on failure the previous URL list stays unchanged.
    isGenerating.value = false
}
