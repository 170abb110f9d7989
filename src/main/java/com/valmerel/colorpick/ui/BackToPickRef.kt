/*
 * Invoking this zero-argument callable runs backToPick on its stored view model.
 */
package com.valmerel.colorpick.ui

internal class BackToPickRef(private val viewModel: AppViewModel) : () -> Unit {
    override fun invoke() = viewModel.backToPick()
}
