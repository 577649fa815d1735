/*
 * Passes each input edit unchanged to the view model's onInputChange.
 */
package com.braratro.yrgs.ui

internal class InputChangeForwarder(
    private val viewModel: ChatViewModel
) : (String) -> Unit {
    override fun invoke(text: String) = viewModel.onInputChange(text)
}
