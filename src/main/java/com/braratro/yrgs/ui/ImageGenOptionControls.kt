/*
 * Provides Compose pieces for an image-generation options panel: plain handler functions that
 * write into state holders owned by the caller, and stateless labels and chips that only draw a
 * selected flag. Each handler pairs with a label or chip, and the caller passes both the same
 * state, so recomposition paints the chosen item white and the rest dark gray. Model switching and
 * both resolution selectors write one shared resolution string, so a later model switch replaces a
 * manual resolution pick.
 */
package com.braratro.yrgs.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Switching the model resets the ratio and picks that model's default resolution.
internal fun onModelSelected(m: String, modelType: MutableState<String>, selectedRatio: MutableIntState, resolution: MutableState<String>) {
    modelType.value = m
    selectedRatio.intValue = 0
    // Only the exact name "fast" gets "2K"; every other value, unknown names included, gets "1K".
    resolution.value = if (m == "fast") "2K" else "1K"
}

@Composable
internal fun ModelLabel(sel: Boolean, label: String) {
    Text(
        text = label,
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
        color = if (sel) Color.White else Color.DarkGray,
        fontSize = 12.sp
    )
}

internal fun onRatioSelected(i: Int, selectedRatio: MutableIntState) {
    // No range check here, so the caller must keep the index inside its ratio list.
    selectedRatio.intValue = i
}

@Composable
internal fun RatioChip(r: Ratio, sel: Boolean) {
    Row(
        modifier = Modifier.padding(horizontal = 5.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        RatioIcon(r.shape, if (sel) Color.White else Color.DarkGray)
        Text(r.label, color = if (sel) Color.White else Color.DarkGray, fontSize = 10.sp)
    }
}

/**
 * Writes the same index state as onRatioSelected, so a pick here replaces a primary-ratio pick.
 */
internal fun onMoreRatioSelected(idx: Int, selectedRatio: MutableIntState) {
    selectedRatio.intValue = idx
}

@Composable
internal fun MoreRatioChip(r: Ratio, sel: Boolean) {
    Row(
        modifier = Modifier.padding(horizontal = 5.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        RatioIcon(r.shape, if (sel) Color.White else Color.DarkGray)
        Text(r.label, color = if (sel) Color.White else Color.DarkGray, fontSize = 10.sp)
    }
}

// Custom sizes keep only digits, at most four of them.
internal fun onCustomWidthChange(customW: MutableState<String>, text: String) {
    // Digits are filtered before truncating, so "12a34567" becomes "1234", and text with no digits
    // becomes an empty string.
    customW.value = text.filter { c -> c.isDigit() }.take(4)
}

internal fun onCustomHeightChange(customH: MutableState<String>, text: String) {
    // Same rule as the width field, so both custom sizes stay within four digits.
    customH.value = text.filter { c -> c.isDigit() }.take(4)
}

internal fun selectFastResolution(resolution: MutableState<String>, r: String) {
    resolution.value = r
}

@Composable
internal fun FastResolutionLabel(sel: Boolean, r: String) {
    Text(
        text = r,
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
        color = if (sel) Color.White else Color.DarkGray,
        fontSize = 12.sp
    )
}

internal fun selectQualityResolution(resolution: MutableState<String>, r: String) {
    resolution.value = r
}

@Composable
internal fun QualityResolutionLabel(sel: Boolean, r: String) {
    Text(
        text = r,
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
        color = if (sel) Color.White else Color.DarkGray,
        fontSize = 12.sp
    )
}

@Composable
internal fun SettingsToggle(showSettings: MutableState<Boolean>) {
    // Each click flips the flag, so the same button both opens and closes the settings.
    TextButton(onClick = { showSettings.value = !showSettings.value }) {
        Text(
            text = "Ajustes",
            color = Color(0xFF7C4DFF),
            fontSize = 13.sp
        )
    }
}
