package com.valmerel.colorpick.ui

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Blocco `pointerInput` del foglio: riconosce pinch e trascinamento e li passa a
 * [TransformUpdateLambda].
 */
internal class DetectTransformGesturesBlock(
    private val boxW: Float,
    private val boxH: Float,
    private val zoomState: MutableFloatState,
    private val panState: MutableState<Offset>,
) {
    /**
     * The box size is fixed when this block is built. panZoomLock = false means pan and zoom both
     * apply within one gesture.
     */
    suspend fun PointerInputScope.invoke() {
        // La firma di transformable: (centroide, delta pan, delta zoom, delta rotazione).
        // Pan = *delta*, zoom in *moltiplicatore*, la rotazione si ignora per scelta.
        detectTransformGestures(panZoomLock = false, onGesture = TransformUpdateLambda(boxW, boxH, zoomState, panState))
    }
}
