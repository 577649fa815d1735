/*
 * Suspends while the given drawer animates shut and returns once closed.
 */
package com.braratro.yrgs.ui

import androidx.compose.material3.DrawerState

suspend fun closeDrawerAfterImageGen(drawerState: DrawerState) {
    drawerState.close()
}
