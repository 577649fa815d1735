/*
 * Wraps each Compose state holder of the image generation screen in a plain getter and setter, so
 * the value is read and written by a call instead of through .value or .intValue. Every function
 * acts only on the holder passed in and keeps no state of its own. Writing a holder lets Compose
 * recompose whatever composables read it. hideSettings is the one function visible outside the
 * file, and it writes through setShowSettings.
 */
package com.braratro.yrgs.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

// Readers and writers for the image generation screen's state holders, plus the back button.
private fun getPrompt(prompt: MutableState<String>): String {
    return prompt.value
}

private fun setPrompt(prompt: MutableState<String>, value: String) {
    prompt.value = value
}

private fun getModelType(modelType: MutableState<String>): String {
    return modelType.value
}

private fun setModelType(modelType: MutableState<String>, value: String) {
    modelType.value = value
}

/**
 * Uses intValue, which keeps the Int unboxed for both reads and writes.
 */
private fun setSelectedRatio(selectedRatio: MutableIntState, value: Int) {
    selectedRatio.intValue = value
}

private fun getSelectedRatio(selectedRatio: MutableIntState): Int {
    return selectedRatio.intValue
}

private fun getResolution(resolution: MutableState<String>): String {
    return resolution.value
}

private fun setResolution(resolution: MutableState<String>, value: String) {
    resolution.value = value
}

private fun isGenerating(isGenerating: MutableState<Boolean>): Boolean {
    return isGenerating.value
}

private fun setIsGenerating(isGenerating: MutableState<Boolean>, value: Boolean) {
    isGenerating.value = value
}

private fun getGeneratedUrls(generatedUrls: MutableState<List<String>>): List<String> {
    return generatedUrls.value
}

/**
 * Compose notices only the assignment itself, so a new generation result must arrive as a whole
 * new list.
 */
private fun setGeneratedUrls(generatedUrls: MutableState<List<String>>, value: List<String>) {
    generatedUrls.value = value
}

private fun getError(error: MutableState<String?>): String? {
    return error.value
}

private fun setError(error: MutableState<String?>, value: String?) {
    error.value = value
}

private fun isShowSettings(showSettings: MutableState<Boolean>): Boolean {
    return showSettings.value
}

private fun setShowSettings(showSettings: MutableState<Boolean>, value: Boolean) {
    showSettings.value = value
}

private fun getCustomW(customW: MutableState<String>): String {
    return customW.value
}

private fun setCustomW(customW: MutableState<String>, value: String) {
    customW.value = value
}

private fun getCustomH(customH: MutableState<String>): String {
    return customH.value
}

private fun setCustomH(customH: MutableState<String>, value: String) {
    customH.value = value
}

private fun getCustomErr(customErr: MutableState<String?>): String? {
    return customErr.value
}

private fun setCustomErr(customErr: MutableState<String?>, value: String?) {
    customErr.value = value
}

/**
 * The click goes straight to onBack, and the icon has a null contentDescription, so accessibility
 * services read no label for it.
 */
@Composable
private fun backIconButton(onBack: () -> Unit) {
    IconButton(onClick = onBack) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
    }
}

/**
 * Always writes false, so repeated calls leave the settings hidden.
 */
internal fun hideSettings(showSettings: MutableState<Boolean>) {
    setShowSettings(showSettings, false)
}
