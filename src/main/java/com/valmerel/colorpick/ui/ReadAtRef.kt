/*
 * Passes an x and y pair, in that order, to readAt on the view model.
 */
package com.valmerel.colorpick.ui

internal class ReadAtRef(private val viewModel: AppViewModel) : (Int, Int) -> Unit {
    override operator fun invoke(x: Int, y: Int) = viewModel.readAt(x, y)
}
