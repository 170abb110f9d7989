package com.valmerel.colorpick.ui

/**
 * DismissErrorButton uses this as the onClick handler of its OK button.
 */
internal class DismissErrorRef2(private val viewModel: AppViewModel) : () -> Unit {
    override fun invoke() = viewModel.dismissError()
}
