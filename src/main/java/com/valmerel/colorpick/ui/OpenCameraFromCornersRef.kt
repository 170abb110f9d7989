/*
 * A zero-argument callable whose invocation runs openCamera on the stored view model.
 */
package com.valmerel.colorpick.ui

internal class OpenCameraFromCornersRef(private val viewModel: AppViewModel) : () -> Unit {
    override fun invoke() = viewModel.openCamera()
}
