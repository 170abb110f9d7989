/*
 * A no-argument function object that runs newPalette on the view model it holds.
 */
package com.valmerel.colorpick.ui

internal class NewPaletteRef(private val viewModel: AppViewModel) : () -> Unit {
    override fun invoke() = viewModel.newPalette()
}
