/*
 * Closes the given drawer, suspending the caller until the animation ends.
 */
package com.braratro.yrgs.ui

import androidx.compose.material3.DrawerState

suspend fun closeDrawerAfterErrorLog(drawerState: DrawerState) {
    drawerState.close()
}
