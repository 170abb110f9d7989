/*
 * A no-argument callable whose only action is calling goHome on the view model.
 */
package com.valmerel.colorpick.ui

internal class GoHomeFromPickRef(private val viewModel: AppViewModel) : () -> Unit {
    override fun invoke() = viewModel.goHome()
}
