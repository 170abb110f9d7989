/*
 * A no-argument function object that forwards each invocation to openCamera.
 */
package com.valmerel.colorpick.ui

internal class OpenCameraFromPickRef(private val viewModel: AppViewModel) : () -> Unit {
    override fun invoke() = viewModel.openCamera()
}
