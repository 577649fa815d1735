/*
 * Shows a chat error in a snackbar and clears it only after the snackbar is dismissed.
 */
package com.braratro.yrgs.ui

import androidx.compose.material3.SnackbarHostState

internal suspend fun showChatError(
    snackbarHostState: SnackbarHostState,
    text: String,
    viewModel: ChatViewModel
) {
    snackbarHostState.showSnackbar(text)
    viewModel.clearError()
}
