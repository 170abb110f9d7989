/*
 * Wraps the view model as an (Int) -> Unit that passes each color to addCurrentToPalette.
 */
package com.valmerel.colorpick.ui

internal class AddCurrentToPaletteRef(private val viewModel: AppViewModel) : (Int) -> Unit {
    override operator fun invoke(color: Int) = viewModel.addCurrentToPalette(color)
}
