/*
 * Holds the two aspect-ratio tables an image-generation screen can offer, plus the small icon
 * drawn for each entry. Each entry pairs a label, two numbers and a shape key. RatioIcon reads
 * only the shape key, so entries with different numbers can share an icon: 16:9 and 21:9 both use
 * "wide".
 */
package com.braratro.yrgs.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val Blue500 = Color(0xFF1A73E8)

/**
 * Here the numbers are pixel sizes matching each label, e.g. 1280 by 720 for 16:9. The "自动" entry
 * uses 0, 0 and the "自定义" entry uses -1, -1 instead of real sizes.
 */
internal val qualityRatios = listOf(
    Ratio("自动", 0, 0, "auto"), Ratio("1:1", 1024, 1024, "sq"),
    Ratio("16:9", 1280, 720, "wide"), Ratio("9:16", 720, 1280, "tall"),
    Ratio("4:3", 1024, 768, "l43"), Ratio("3:4", 768, 1024, "p34"),
    Ratio("21:9", 1680, 720, "wide"), Ratio("自定义", -1, -1, "custom"),
)

/**
 * Here the numbers are the ratio's own terms, such as 16 and 9, not pixels. The 0 and -1 markers
 * for "自动" and "自定义" match qualityRatios.
 */
internal val fastRatios = listOf(
    Ratio("自动", 0, 0, "auto"), Ratio("1:1", 1, 1, "sq"),
    Ratio("4:3", 4, 3, "l43"), Ratio("3:4", 3, 4, "p34"),
    Ratio("16:9", 16, 9, "wide"), Ratio("9:16", 9, 16, "tall"),
    Ratio("21:9", 21, 9, "wide"), Ratio("自定义", -1, -1, "custom"),
)

// Small framed icon that previews the aspect of a ratio's shape key.
@Composable
internal fun RatioIcon(shape: String, color: Color) {
    // The 24 by 18 dp frame is itself landscape. Each shape inside is sized against it.
    Box(modifier = Modifier.size(24.dp, 18.dp)
        .border(1.5.dp, color, RoundedCornerShape(3.dp))
        .background(color.copy(alpha = 0.08f), RoundedCornerShape(3.dp))) {
        // "wide" fills the 24 dp width, minus 3 dp of padding per side, giving an 18 by 8 dp
        // outline. "tall" fills the height instead, giving 8 by 12 dp. An unknown key matches no
        // branch and leaves the frame empty.
        when (shape) {
            "auto" -> Text("A", color = color, fontSize = 11.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.align(Alignment.Center))
            "sq" -> Box(modifier = Modifier.size(12.dp)
                .align(Alignment.Center)
                .border(1.dp, color.copy(alpha = 0.4f), RoundedCornerShape(2.dp)))
            "wide" -> Box(modifier = Modifier.fillMaxWidth().height(8.dp)
                .align(Alignment.Center).padding(horizontal = 3.dp)
                .border(1.dp, color.copy(alpha = 0.4f), RoundedCornerShape(2.dp)))
            "tall" -> Box(modifier = Modifier.width(8.dp).fillMaxHeight()
                .align(Alignment.Center).padding(vertical = 3.dp)
                .border(1.dp, color.copy(alpha = 0.4f), RoundedCornerShape(2.dp)))
            "l43" -> Box(modifier = Modifier.size(15.dp, 11.dp)
                .align(Alignment.Center)
                .border(1.dp, color.copy(alpha = 0.4f), RoundedCornerShape(2.dp)))
            "p34" -> Box(modifier = Modifier.size(11.dp, 15.dp)
                .align(Alignment.Center)
                .border(1.dp, color.copy(alpha = 0.4f), RoundedCornerShape(2.dp)))
            "custom" -> Text("+", color = color, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.align(Alignment.Center))
        }
    }
}
