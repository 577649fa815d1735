/*
 * Pairs a label with an icon for one navigation entry and compares by value.
 */
package com.braratro.yrgs

import androidx.compose.ui.graphics.vector.ImageVector

internal data class NavItem(
  val label: String,
  val icon: ImageVector,
)
