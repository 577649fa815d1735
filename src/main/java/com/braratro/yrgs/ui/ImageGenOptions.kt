/*
 * Renders the image-generation settings form as one Compose column: a model picker with a hint
 * line, ratio chips split over two rows, a width and height input row that appears only for the
 * last ratio, and a set of resolution options. The composable keeps no state of its own. Every
 * selection lives in the MutableState objects passed in by the caller. These are read to decide
 * which chip is highlighted, and they change only through the select helpers called from click and
 * edit handlers. The isFast flag chooses both the hint text and which resolution list is shown.
 */
package com.braratro.yrgs.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Fill colour for the selected chip in every option row; unselected chips use the light grey
 * literal instead.
 */
private val Blue500 = Color(0xFF1A73E8)

// Layout of the image generation form: the model, ratio, custom size and
// resolution sections. The helpers it uses are declared in ImageGenOptionControls.kt:
//   fun onModelSelected(m: String, modelType: MutableState<String>, selectedRatio: MutableIntState, resolution: MutableState<String>)
//   @Composable fun ModelLabel(sel: Boolean, label: String)
//   fun onRatioSelected(i: Int, selectedRatio: MutableIntState)
//   @Composable fun RatioChip(r: Ratio, sel: Boolean)
//   fun onMoreRatioSelected(idx: Int, selectedRatio: MutableIntState)
//   @Composable fun MoreRatioChip(r: Ratio, sel: Boolean)
//   fun onCustomWidthChange(customW: MutableState<String>, text: String)
//   fun onCustomHeightChange(customH: MutableState<String>, text: String)
//   fun selectFastResolution(resolution: MutableState<String>, r: String)
//   @Composable fun FastResolutionLabel(sel: Boolean, r: String)
//   fun selectQualityResolution(resolution: MutableState<String>, r: String)
//   @Composable fun QualityResolutionLabel(sel: Boolean, r: String)
@Composable
internal fun ImageGenOptions(
	isFast: Boolean,
	ratios: List<Ratio>,
	size: String,
	modelType: MutableState<String>,
	selectedRatio: MutableIntState,
	resolution: MutableState<String>,
	customW: MutableState<String>,
	customH: MutableState<String>,
	customErr: MutableState<String?>
) {
	Column {
		Text(
			text = "模型",
			fontSize = 13.sp,
			fontWeight = FontWeight.Medium
		)
		Spacer(
			modifier = Modifier.height(8.dp)
		)

		// The hint follows the isFast parameter, not modelType.value, so tapping a model changes
		// this text only when the caller passes a new isFast.
		val modelHint = if (isFast) {
			"比豆包略好一点"
		} else {
			"和豆包都不是一个量级，质量超级高，效果非常好"
		}

		// 模型选择
		Row(
			horizontalArrangement = Arrangement.spacedBy(8.dp)
		) {
			// Each pair is the value stored in modelType and its label. A click hands the type to
			// onModelSelected together with the ratio and resolution states.
			listOf("fast" to "常规（速度快）", "quality" to "高质（速度慢）").forEach { (type, label) ->
				val selected = modelType.value == type
				Surface(
					modifier = Modifier.clickable(
						onClick = {
							onModelSelected(type, modelType, selectedRatio, resolution)
						}
					),
					shape = RoundedCornerShape(8.dp),
					color = if (selected) {
						Blue500
					} else {
						Color(0xFFF0F0F0)
					}
				) {
					ModelLabel(selected, label)
				}
			}
		}

		// 模型说明小字
		Text(
			text = modelHint,
			fontSize = 10.sp,
			color = Color.Gray,
			modifier = Modifier.padding(top = 2.dp)
		)
		Spacer(
			modifier = Modifier.height(12.dp)
		)
		Text(
			text = "比例",
			fontSize = 13.sp,
			fontWeight = FontWeight.Medium
		)
		Spacer(
			modifier = Modifier.height(8.dp)
		)
		Row(
			modifier = Modifier.fillMaxWidth(),
			horizontalArrangement = Arrangement.spacedBy(5.dp)
		) {
			// The first row shows at most four ratios. Because i is the position in ratios,
			// selectedRatio holds an index into the full list.
			ratios.take(4).forEachIndexed { i, ratio ->
				val isSelected = selectedRatio.intValue == i
				Surface(
					modifier = Modifier.clickable(
						onClick = {
							onRatioSelected(i, selectedRatio)
						}
					),
					shape = RoundedCornerShape(8.dp),
					color = if (isSelected) {
						Blue500
					} else {
						Color(0xFFF0F0F0)
					}
				) {
					RatioChip(ratio, isSelected)
				}
			}
		}

		// 第二行比例
		Spacer(
			modifier = Modifier.height(4.dp)
		)
		Row(
			horizontalArrangement = Arrangement.spacedBy(5.dp)
		) {
			// Adding 4 to j turns the position in the dropped list back into an absolute index, so
			// both rows compare against the same selectedRatio. For example, the sixth ratio has j
			// = 1 and idx = 5. With four or fewer ratios, this row is empty.
			ratios.drop(4).forEachIndexed { j, ratio ->
				val idx = j + 4
				val isSelected = selectedRatio.intValue == idx
				Surface(
					modifier = Modifier.clickable(
						onClick = {
							onMoreRatioSelected(idx, selectedRatio)
						}
					),
					shape = RoundedCornerShape(8.dp),
					color = if (isSelected) {
						Blue500
					} else {
						Color(0xFFF0F0F0)
					}
				) {
					MoreRatioChip(ratio, isSelected)
				}
			}
		}

		// 自定义尺寸输入行（custom always last）
		val lastIndex = ratios.size - 1
		// The custom inputs appear only when the last ratio is selected. With eight ratios,
		// lastIndex is 7. With an empty list, lastIndex is -1.
		if (selectedRatio.intValue == lastIndex) {
			Spacer(
				modifier = Modifier.height(8.dp)
			)
			Row(
				horizontalArrangement = Arrangement.spacedBy(8.dp),
				verticalAlignment = Alignment.CenterVertically
			) {
				// The field shows customW.value and passes every keystroke to onCustomWidthChange,
				// which decides what is stored. The field never writes the state itself.
				OutlinedTextField(
					modifier = Modifier.weight(1F),
					value = customW.value,
					onValueChange = { s ->
						onCustomWidthChange(customW, s)
					},
					singleLine = true,
					label = {
						Text(
							text = "宽"
						)
					}
				)
				Text(
					text = ":",
					fontSize = 18.sp,
					fontWeight = FontWeight.Bold
				)
				// This mirrors the width field: customH shows the stored height, and edits go only
				// through onCustomHeightChange.
				OutlinedTextField(
					modifier = Modifier.weight(1F),
					value = customH.value,
					onValueChange = { s ->
						onCustomHeightChange(customH, s)
					},
					singleLine = true,
					label = {
						Text(
							text = "高"
						)
					}
				)
			}
			// A non-null error message replaces the size preview, so only one of the two lines
			// appears under the inputs.
			if (customErr.value != null) {
				Text(
					text = customErr.value!!,
					fontSize = 11.sp,
					color = Color.Red,
					modifier = Modifier.padding(top = 4.dp)
				)
			} else {
				// The size value comes from the caller and is shown unchanged as the resulting
				// output dimensions.
				Text(
					text = "输出: $size",
					fontSize = 11.sp,
					color = Color.Gray,
					modifier = Modifier.padding(top = 4.dp)
				)
			}
		}

		Spacer(
			modifier = Modifier.height(16.dp)
		)
		Text(
			text = "分辨率",
			fontSize = 13.sp,
			fontWeight = FontWeight.Medium
		)
		Spacer(
			modifier = Modifier.height(8.dp)
		)
		// The fast branch offers 2K, 3K and 4K. Highlighting compares resolution.value by string,
		// so a stored value missing from the list shown leaves no chip selected.
		if (isFast) {
			Row(
				horizontalArrangement = Arrangement.spacedBy(8.dp)
			) {
				listOf("2K", "3K", "4K").forEach { res ->
					val selected = resolution.value == res
					Surface(
						modifier = Modifier.clickable(
							onClick = {
								selectFastResolution(resolution, res)
							}
						),
						shape = RoundedCornerShape(8.dp),
						color = if (selected) {
							Blue500
						} else {
							Color(0xFFF0F0F0)
						}
					) {
						FastResolutionLabel(selected, res)
					}
				}
			}
		} else {
			Row(
				horizontalArrangement = Arrangement.spacedBy(8.dp)
			) {
				// The other branch offers only 1K and 2K, so a stored "3K" or "4K" shows no
				// highlighted chip until a new selection is made.
				listOf("1K", "2K").forEach { res ->
					val selected = resolution.value == res
					Surface(
						modifier = Modifier.clickable(
							onClick = {
								selectQualityResolution(resolution, res)
							}
						),
						shape = RoundedCornerShape(8.dp),
						color = if (selected) {
							Blue500
						} else {
							Color(0xFFF0F0F0)
						}
					) {
						QualityResolutionLabel(selected, res)
					}
				}
			}
		}
	}
}
