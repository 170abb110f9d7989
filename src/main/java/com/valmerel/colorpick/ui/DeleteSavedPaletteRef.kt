/*
 * Hands the palette name string straight to deleteSavedPalette whenever it is invoked.
 */
package com.valmerel.colorpick.ui

internal class DeleteSavedPaletteRef(private val viewModel: AppViewModel) : (String) -> Unit {
    override operator fun invoke(name: String) = viewModel.deleteSavedPalette(name)
}
