/*
 * A zero-argument callable that calls openPalette on its stored view model.
 */
package com.valmerel.colorpick.ui

internal class OpenPaletteRef(private val viewModel: AppViewModel) : () -> Unit {
    override fun invoke() = viewModel.openPalette()
}
