/*
 * Hands the palette name to savePalette on the view model whenever it is invoked.
 */
package com.valmerel.colorpick.ui

internal class SavePaletteRef(private val viewModel: AppViewModel) : (String) -> Unit {
    override operator fun invoke(name: String) = viewModel.savePalette(name)
}
