/*
 * Puts a fixed follow-up prefix and at most 50 characters of the text into the input.
 */
package com.braratro.yrgs.ui

internal class FollowUpInputHandler(
    private val viewModel: ChatViewModel
) : (String) -> Unit {
    override fun invoke(text: String) {
        viewModel.onInputChange("追问：${text.take(50)}")
    }
}
