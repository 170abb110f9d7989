package com.valmerel.colorpick.ui

/**
 * Forwards to dismissError; DismissErrorRef2 behaves identically.
 */
internal class DismissErrorRef(private val viewModel: AppViewModel) : () -> Unit {
    override fun invoke() = viewModel.dismissError()
}
