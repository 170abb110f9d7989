/*
 * Takes a Long id and passes it to removeFromPalette on the view model.
 */
package com.valmerel.colorpick.ui

internal class RemoveFromPaletteRef(private val viewModel: AppViewModel) : (Long) -> Unit {
    override operator fun invoke(id: Long) = viewModel.removeFromPalette(id)
}
