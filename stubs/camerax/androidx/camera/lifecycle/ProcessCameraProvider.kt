// Stand-in for CameraX (androidx.camera), which no registry here serves: the camera is a device.
// Only what ColorPick calls is here.
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.CameraSelector
import androidx.camera.core.UseCase
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

/** The process-wide camera provider: records which use cases are bound. */
class ProcessCameraProvider private constructor() {
    private val bound = mutableListOf<UseCase>()

    /**
     * The lifecycle owner and camera selector are ignored and nothing is returned, whereas CameraX
     * opens the selected camera, ties the binding to the owner's lifecycle and returns a Camera.
     */
    fun bindToLifecycle(lifecycleOwner: LifecycleOwner, cameraSelector: CameraSelector, vararg useCases: UseCase) {
        for (useCase in useCases) {
            if (useCase !in bound) bound += useCase
            useCase.isBound = true
        }
    }

    fun unbindAll() {
        bound.forEach { it.isBound = false }
        bound.clear()
    }

    companion object {
        private val instance = ProcessCameraProvider()

        /** The provider is ready at once: the future is already done. */
        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> = DoneFuture(instance)
    }
}

private class DoneFuture<V>(private val value: V) : ListenableFuture<V> {
    override fun addListener(listener: Runnable, executor: Executor) = executor.execute(listener)

    override fun cancel(mayInterruptIfRunning: Boolean) = false

    override fun isCancelled() = false

    override fun isDone() = true

    override fun get(): V = value

    override fun get(timeout: Long, unit: TimeUnit): V = value
}
