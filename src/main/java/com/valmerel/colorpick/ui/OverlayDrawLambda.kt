package com.valmerel.colorpick.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import com.valmerel.colorpick.core.CalibrationResult
import com.valmerel.colorpick.core.Reading

/**
 * L'overlay: i 4 angoli di calibrazione (opzionali) + il mirino della lettura corrente.
 * Gli spessori sono divisi per lo zoom, così restano costanti a schermo.
 */
internal class OverlayDrawLambda(
    private val showCorners: Boolean,
    private val calibration: CalibrationResult,
    private val reading: Reading?,
    private val fit: ImageFit,
    private val zoomState: MutableFloatState,
) : (DrawScope) -> Unit {

    override fun invoke(canvas: DrawScope) {
        val z = zoomState.floatValue
        if (showCorners) {
            // Gli angoli sono coppie (x, y) consecutive nell'array.
            val c = calibration.corners
            val corners = (0 until 4).map { fit.toScreen(c[it * 2], c[it * 2 + 1]) }
            for (i in corners.indices) {
                // (i + 1) % 4 closes the outline from corner 3 back to corner 0.
                val a = corners[i]; val b = corners[(i + 1) % 4]
                // The layer scales everything by z, so 2f/z stays 2 px on screen; at zoom 4 the
                // stroke is 0.5.
                canvas.drawLine(Color(0x9900E5FF), a, b, strokeWidth = 2f / z)
            }
        }
        reading?.let {
            val s = fit.toScreen(it.x.toFloat(), it.y.toFloat())
            val r = 18f / z
            // Anello bianco con bordo nero esterno, visibile su qualsiasi colore.
            canvas.drawCircle(Color.White, radius = r, center = s, style = Stroke(width = 4f / z))
            // The white stroke spans r±2/z, and this ring spans r+2.25/z to r+3.75/z. So it sits
            // just outside as a black edge.
            canvas.drawCircle(Color.Black, radius = r + 3f / z, center = s, style = Stroke(width = 1.5f / z))
        }
    }
}
