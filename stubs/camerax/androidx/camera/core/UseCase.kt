// Stand-in for CameraX (androidx.camera), which no registry here serves: the camera is a device.
// Only what ColorPick calls is here.
package androidx.camera.core

/** Base of Preview and ImageCapture. */
abstract class UseCase {
    /** Stand-in only: true while ProcessCameraProvider has this use case bound. */
    var isBound: Boolean = false
        internal set
}
