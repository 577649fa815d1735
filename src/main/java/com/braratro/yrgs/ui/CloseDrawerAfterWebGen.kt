/*
 * Suspending close of the given drawer, which completes when the animation ends.
 */
package com.braratro.yrgs.ui

import androidx.compose.material3.DrawerState

suspend fun closeDrawerAfterWebGen(drawerState: DrawerState) {
    drawerState.close()
}
