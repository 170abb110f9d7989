package com.valmerel.colorpick.ui

import android.graphics.Bitmap
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Blocco `pointerInput` dei tocchi: il doppio tocco azzera pan e zoom
 * ([TapResetLambda]), il tocco singolo seleziona il pixel ([TapToPickLambda]).
 */
internal class DetectTapGesturesBlock(
    private val zoomState: MutableFloatState,
    private val panState: MutableState<Offset>,
    private val fit: ImageFit,
    private val photo: Bitmap,
    private val onTap: (Int, Int) -> Unit,
    private val center: Offset,
) {
    suspend fun PointerInputScope.invoke() {
        // Because onDoubleTap is set, onTap fires only after the double-tap timeout. A double tap
        // resets the view and never picks.
        detectTapGestures(
            onDoubleTap = TapResetLambda(zoomState, panState),
            onTap = TapToPickLambda(fit, photo, onTap, center, panState, zoomState),
        )
    }
}
