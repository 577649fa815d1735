/*
 * Opens the given drawer, suspending until its open animation ends.
 */
package com.braratro.yrgs.ui

import androidx.compose.material3.DrawerState

suspend fun openDrawer(drawerState: DrawerState) {
    drawerState.open()
}
