// Stand-in for CameraX (androidx.camera), which no registry here serves: the camera is a device.
// Only what ColorPick calls is here. The frame this camera "sees" is the image file named by the
// system property colorpick.camera.scene: a picture is a copy of that file.
package androidx.camera.core

import android.net.Uri
import java.io.File
import java.io.IOException
import java.util.concurrent.Executor

private const val SCENE_PROPERTY = "colorpick.camera.scene"

/** The still-capture use case. */
class ImageCapture private constructor() : UseCase() {

    class Builder {
        /**
         * Unlike CameraX's builder, it offers no capture settings.
         */
        fun build(): ImageCapture = ImageCapture()
    }

    /** Where the picture is written. */
    class OutputFileOptions private constructor(internal val file: File) {
        class Builder(private val file: File) {
            fun build(): OutputFileOptions = OutputFileOptions(file)
        }
    }

    class OutputFileResults(val savedUri: Uri?)

    interface OnImageSavedCallback {
        fun onImageSaved(outputFileResults: OutputFileResults)

        fun onError(exception: ImageCaptureException)
    }

    /**
     * Copies the scene file to the output file and reports on [executor]: saved, or an error when
     * this use case is not bound, no scene is set, or the copy fails.
     */
    fun takePicture(outputFileOptions: OutputFileOptions, executor: Executor, imageSavedCallback: OnImageSavedCallback) {
        val out = outputFileOptions.file
        val scene = System.getProperty(SCENE_PROPERTY)?.let { File(it) }
        val error = when {
            !isBound -> ImageCaptureException(ERROR_INVALID_CAMERA, "ImageCapture is not bound to a camera", null)
            scene == null || !scene.isFile -> ImageCaptureException(ERROR_CAPTURE_FAILED, "no scene: set $SCENE_PROPERTY to an image file", null)
            else -> try {
                // Unlike CameraX, which takes the picture from the bound camera, the output is a
                // plain copy of the scene file.
                scene.copyTo(out, overwrite = true)
                null
            } catch (e: IOException) {
                ImageCaptureException(ERROR_FILE_IO, "cannot write $out", e)
            }
        }
        executor.execute {
            if (error == null) imageSavedCallback.onImageSaved(OutputFileResults(Uri.fromFile(out)))
            else imageSavedCallback.onError(error)
        }
    }

    companion object {
        const val ERROR_FILE_IO = 1
        const val ERROR_CAPTURE_FAILED = 2
        const val ERROR_INVALID_CAMERA = 4
    }
}
