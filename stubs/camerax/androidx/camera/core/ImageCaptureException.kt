// Stand-in for CameraX (androidx.camera), which no registry here serves: the camera is a device.
// Only what ColorPick calls is here.
package androidx.camera.core

/** A failed capture or save; [imageCaptureError] is one of ImageCapture's ERROR_ codes. */
class ImageCaptureException(
    val imageCaptureError: Int,
    message: String,
    cause: Throwable?,
) : Exception(message, cause)
