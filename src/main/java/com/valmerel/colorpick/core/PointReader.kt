package com.valmerel.colorpick.core

import android.graphics.Bitmap

/** Media RGB di un quadrato di pixel attorno al punto toccato. */
object PointReader {

    /**
     * Mean R, G, B (0..255) of the [size]×[size] square centred on ([x], [y]), clipped at the
     * photo's edges.
     */
    fun averageRgb(photo: Bitmap, x: Int, y: Int, size: Int): FloatArray {
        val half = size / 2
        val x0 = (x - half).coerceIn(0, photo.width - 1)
        val y0 = (y - half).coerceIn(0, photo.height - 1)
        val x1 = (x - half + size).coerceIn(x0 + 1, photo.width)
        val y1 = (y - half + size).coerceIn(y0 + 1, photo.height)
        val w = x1 - x0
        val h = y1 - y0
        val px = IntArray(w * h)
        photo.getPixels(px, 0, w, x0, y0, w, h)
        var r = 0L; var g = 0L; var b = 0L
        for (p in px) {
            r += (p shr 16) and 0xFF; g += (p shr 8) and 0xFF; b += p and 0xFF
        }
        val n = px.size.toFloat()
        return floatArrayOf(r / n, g / n, b / n)
    }
}
