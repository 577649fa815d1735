package com.braratro.yrgs.ui

internal class FollowUpInputHandler(
    private val viewModel: ChatViewModel
) : (String) -> Unit {
    override fun invoke(it: String) {
        // Replaces the whole input with the fixed prefix plus at most 50 characters.
        viewModel.onInputChange("追问：${it.take(50)}")
    }
}
