package com.valmerel.colorpick.ui

import android.graphics.Bitmap
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

/**
 * Tocco = seleziona il pixel. Il punto toccato viene riportato nelle coordinate del
 * contenuto (tenendo conto di pan e zoom), poi in pixel della foto; [onTap] riceve il
 * pixel solo se cade dentro l'immagine.
 */
internal class TapToPickLambda(
    private val fit: ImageFit,
    private val photo: Bitmap,
    private val onTap: (Int, Int) -> Unit,
    private val center: Offset,
    private val panState: MutableState<Offset>,
    private val zoomState: MutableFloatState,
) : (Offset) -> Unit {

    override fun invoke(offset: Offset) {
        val content = PickScreenHelpers.toContent(center, panState, zoomState, offset)
        val px = fit.toImage(content)
        // Bounds are checked on the floats before toInt, because -0.5 would truncate to 0 and
        // wrongly pass. Taps outside the photo are dropped.
        if (px.x >= 0 && px.y >= 0 && px.x < photo.width && px.y < photo.height) {
            onTap(px.x.toInt(), px.y.toInt())
        }
    }
}
