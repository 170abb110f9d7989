/*
 * Invoking this callable runs openCamera on the view model it holds.
 */
package com.valmerel.colorpick.ui

internal class OpenCameraRef(private val viewModel: AppViewModel) : () -> Unit {
    override fun invoke() = viewModel.openCamera()
}
