// Stand-in for CameraX (androidx.camera), which no registry here serves: the camera is a device.
// Only what ColorPick calls is here.
package androidx.camera.core

/** Which camera to bind; the stand-in has only one. */
class CameraSelector private constructor() {
    companion object {
        /**
         * Unlike CameraX, this selector filters on no lens facing.
         */
        @JvmField
        val DEFAULT_BACK_CAMERA = CameraSelector()
    }
}
