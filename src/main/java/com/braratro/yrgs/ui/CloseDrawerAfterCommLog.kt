/*
 * Suspends until the given drawer finishes animating closed, then returns.
 */
package com.braratro.yrgs.ui

import androidx.compose.material3.DrawerState

suspend fun closeDrawerAfterCommLog(drawerState: DrawerState) {
    drawerState.close()
}
