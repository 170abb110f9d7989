package com.valmerel.colorpick.ui

/**
 * Forwards to openCamera, the same target as OpenCameraRef, OpenCameraRef2 and OpenCameraRef3.
 */
internal class OpenCameraAction(private val vm: AppViewModel) : () -> Unit {
    override fun invoke() = vm.openCamera()
}
