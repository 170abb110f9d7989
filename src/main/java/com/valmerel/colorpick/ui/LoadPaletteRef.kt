/*
 * Takes a palette name and passes it unchanged to loadPalette on the view model.
 */
package com.valmerel.colorpick.ui

internal class LoadPaletteRef(private val viewModel: AppViewModel) : (String) -> Unit {
    override operator fun invoke(name: String) = viewModel.loadPalette(name)
}
