/*
 * Shows a fixed image-read failure message in a snackbar, suspending until it is dismissed.
 */
package com.braratro.yrgs.ui

import androidx.compose.material3.SnackbarHostState

internal suspend fun showImageReadError(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar("图片读取失败")
}
