package com.valmerel.colorpick.ui

import android.content.Context
import android.net.Uri

import androidx.camera.core.ImageCapture
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

/** Scatta dopo una pausa breve. */
private suspend fun shootAfterDelay(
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
