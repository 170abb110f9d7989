/*
 * A zero-argument callable that forwards each invocation to goHome on its view model.
 */
package com.valmerel.colorpick.ui

internal class GoHomeRef(private val viewModel: AppViewModel) : () -> Unit {
    override fun invoke() = viewModel.goHome()
}
