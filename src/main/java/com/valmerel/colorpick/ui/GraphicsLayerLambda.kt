package com.valmerel.colorpick.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.GraphicsLayerScope

// ─── Schermata 2: SCELTA COLORE (tocco = seleziona il pixel) ────────────────────────────

/**
 * Il foglio: zoom e traslazione applicati sul **graphicsLayer**.
 */
internal class GraphicsLayerLambda(
    private val zoomState: MutableFloatState,
    private val panState: MutableState<Offset>,
) : (GraphicsLayerScope) -> Unit {

    /**
     * The states are read in the layer block, so pan or zoom changes redo only the layer, not
     * recomposition. Scaling is about the default centre origin, which matches the ±boxW(z-1)/2
     * pan limit.
     */
    override fun invoke(scope: GraphicsLayerScope) {
        val z = zoomState.floatValue
        scope.scaleX = z
        scope.scaleY = z
        val p = panState.value
        scope.translationX = p.x
        scope.translationY = p.y
    }
}
