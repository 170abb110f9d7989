// Stand-in for CameraX (androidx.camera), which no registry here serves: the camera is a device.
// Only what ColorPick calls is here.
package androidx.camera.core

/** The preview use case. The stand-in streams no frames: the provider is only kept. */
class Preview private constructor() : UseCase() {
    private var provider: SurfaceProvider? = null

    fun setSurfaceProvider(surfaceProvider: SurfaceProvider?) {
        provider = surfaceProvider
    }

    /** Where preview frames would go (a PreviewView's surfaceProvider). */
    interface SurfaceProvider

    class Builder {
        fun build(): Preview = Preview()
    }
}
