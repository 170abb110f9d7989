/*
 * Acts as a (String) -> Boolean and returns the result of paletteNameExists for the name.
 */
package com.valmerel.colorpick.ui

internal class PaletteNameExistsRef(private val viewModel: AppViewModel) : (String) -> Boolean {
    override operator fun invoke(name: String): Boolean = viewModel.paletteNameExists(name)
}
