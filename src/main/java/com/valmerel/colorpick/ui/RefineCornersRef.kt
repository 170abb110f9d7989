/*
 * Passes the corner FloatArray unchanged to refineCorners on the view model.
 */
package com.valmerel.colorpick.ui

internal class RefineCornersRef(private val viewModel: AppViewModel) : (FloatArray) -> Unit {
    override operator fun invoke(corners: FloatArray) = viewModel.refineCorners(corners)
}
