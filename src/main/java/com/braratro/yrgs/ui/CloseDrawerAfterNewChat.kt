/*
 * Closes the passed drawer state, suspending until its close animation settles.
 */
package com.braratro.yrgs.ui

import androidx.compose.material3.DrawerState

suspend fun closeDrawerAfterNewChat(drawerState: DrawerState) {
    drawerState.close()
}
