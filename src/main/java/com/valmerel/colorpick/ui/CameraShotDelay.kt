package com.valmerel.colorpick.ui

import android.content.Context
import android.net.Uri

import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat

import kotlinx.coroutines.delay

import java.io.File

/** Scatta dopo una pausa breve. */
suspend fun shootAfterDelay(
    mode: CaptureMode,
    step: ShotStep,
    context: Context,
    imageCapture: ImageCapture,
    busy: MutableState<Boolean>,
    onShot: (Uri) -> Unit,
) {
    // Cancelling the coroutine during this 400 ms pause skips the shot, since delay is
    // cancellable.
    delay(400)
    shoot(mode, step, context, imageCapture, busy, onShot)
}

/**
 * Takes the picture into a new file in the cache. Both outcomes clear [busy]; only a saved file
 * reaches [onShot], so after an error the shutter simply works again.
 */
private fun shoot(
    mode: CaptureMode,
    step: ShotStep,
    context: Context,
    imageCapture: ImageCapture,
    busy: MutableState<Boolean>,
    onShot: (Uri) -> Unit,
) {
    val kind = if (mode == CaptureMode.SINGLE) "single" else step.name.lowercase()
    val file = File(context.cacheDir, "shot_${kind}_${System.currentTimeMillis()}.jpg")
    // The callbacks run on the main thread, where Compose state and the model are safe to touch.
    imageCapture.takePicture(
        ImageCapture.OutputFileOptions.Builder(file).build(),
        ContextCompat.getMainExecutor(context),
        object : ImageCapture.OnImageSavedCallback {
            override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
                busy.value = false
                onShot(Uri.fromFile(file))
            }

            override fun onError(exception: ImageCaptureException) {
                busy.value = false
            }
        },
    )
}
