/*
 * Maps points between image pixel coordinates and screen coordinates for an image scaled to fit
 * and centred inside a box.
 */
package com.valmerel.colorpick.ui

import androidx.compose.ui.geometry.Offset

/**
 * Trasformazione immagine->schermo in un'area con ContentScale.Fit.
 */
data class ImageFit(val scale: Float, val offsetX: Float, val offsetY: Float) {
    fun toScreen(x: Float, y: Float) = Offset(offsetX + x * scale, offsetY + y * scale)
    fun toImage(p: Offset) = Offset((p.x - offsetX) / scale, (p.y - offsetY) / scale)

    companion object {
        fun of(boxW: Float, boxH: Float, imageW: Int, imageH: Int): ImageFit {
            // Example: a 400x300 box and an 800x400 image give scale 0.5 and offsets 0 and 50.
            val scale = minOf(boxW / imageW, boxH / imageH)
            return ImageFit(scale, (boxW - imageW * scale) / 2f, (boxH - imageH * scale) / 2f)
        }
    }
}
