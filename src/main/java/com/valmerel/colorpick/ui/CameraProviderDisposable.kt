/*
 * Cleanup result for a Compose disposable effect that unbinds all camera use cases once the
 * provider future resolves.
 */
package com.valmerel.colorpick.ui

import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

import com.google.common.util.concurrent.ListenableFuture

class CameraProviderDisposable(
    private val scope: DisposableEffectScope,
    private val providerFuture: ListenableFuture<ProcessCameraProvider>,
) : DisposableEffectResult {
    override fun dispose() {
        // get() blocks until the future resolves; runCatching swallows any failure.
        runCatching { providerFuture.get().unbindAll() }
    }
}
