package com.valmerel.colorpick.ui

/**
 * Forwards to openCamera, the same target as OpenCameraRef, OpenCameraFromCornersRef and
 * OpenCameraFromPickRef.
 */
internal class OpenCameraAction(private val vm: AppViewModel) : () -> Unit {
    override fun invoke() = vm.openCamera()
}
