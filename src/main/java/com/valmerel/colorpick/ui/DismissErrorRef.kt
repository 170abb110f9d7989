package com.valmerel.colorpick.ui

/**
 * Forwards to dismissError; DismissErrorOkRef behaves identically.
 */
internal class DismissErrorRef(private val viewModel: AppViewModel) : () -> Unit {
    override fun invoke() = viewModel.dismissError()
}
