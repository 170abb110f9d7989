package com.valmerel.colorpick.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

/**
 * Pan/zoom del foglio. Lo zoom resta fra 1 e 8; il pan è limitato in modo che il foglio
 * ingrandito copra sempre il riquadro. Si aggiorna prima il pan, poi lo zoom.
 */
internal class TransformUpdateLambda(
    private val boxW: Float,
    private val boxH: Float,
    private val zoomState: MutableFloatState,
    private val panState: MutableState<Offset>,
) : (Offset, Offset, Float, Float) -> Unit {

    override fun invoke(centroid: Offset, panDelta: Offset, zoomRate: Float, rotation: Float) {
        val nextZoom = (zoomState.floatValue * zoomRate).coerceIn(1f, 8f)
        // With zoom z the sheet overflows the box by boxW*(z-1), half on each side; e.g. boxW 400
        // at zoom 3 allows pan of ±400, and zoom 1 allows none.
        val maxX = boxW * (nextZoom - 1f) / 2f
        val maxY = boxH * (nextZoom - 1f) / 2f
        val next = panState.value + panDelta
        // The pan is clamped with the new zoom's limits, so zooming out pulls it back in bounds.
        panState.value = Offset(next.x.coerceIn(-maxX, maxX), next.y.coerceIn(-maxY, maxY))
        zoomState.floatValue = nextZoom
    }
}
