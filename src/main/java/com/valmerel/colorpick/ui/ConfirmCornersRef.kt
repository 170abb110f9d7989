/*
 * Passes the given corner FloatArray unchanged to confirmCorners on the view model.
 */
package com.valmerel.colorpick.ui

internal class ConfirmCornersRef(private val viewModel: AppViewModel) : (FloatArray) -> Unit {
    override operator fun invoke(corners: FloatArray) = viewModel.confirmCorners(corners)
}
