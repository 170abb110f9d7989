/*
 * DismissErrorButton uses this as the OK button's onClick, and invoking it calls dismissError.
 */
package com.valmerel.colorpick.ui

internal class DismissErrorOkRef(private val viewModel: AppViewModel) : () -> Unit {
    override fun invoke() = viewModel.dismissError()
}
