package com.valmerel.colorpick.core

/**
 * Geometry of the detection frame, kept in one place.
 */
object CheckerFrame {
    /** Checker card aspect (width:height). */
    const val ASPECT = 1.6f

    const val COLS = 8
    const val ROWS = 4

    enum class Layout(val widthFraction: Float, val centerYFraction: Float) {
        SINGLE(0.5f, 0.76f),

        CHECKER_ONLY(0.8f, 0.5f),
    }

    /**
     * Centered rectangle of [width]×[height] for [layout], shifted vertically to
     * [Layout.centerYFraction]. Returns clockwise corners TL,TR,BR,BL.
     *
     * [scale] (<1) shrinks it further.
     */
    fun corners(width: Int, height: Int, layout: Layout, scale: Float = 1f): FloatArray {
        val w = width * layout.widthFraction * scale
        // Size depends only on width. Example: width 1000, CHECKER_ONLY, scale 1 gives w=800,
        // h=500, x0=100 and y0 = height*0.5 - 250.
        val h = w / ASPECT
        val x0 = (width - w) / 2f
        val y0 = height * layout.centerYFraction - h / 2f
        return floatArrayOf(x0, y0, x0 + w, y0, x0 + w, y0 + h, x0, y0 + h)
    }

    /** Fallback scales for the search window. */
    val SEARCH_SCALES = floatArrayOf(1f, 0.75f, 0.56f, 0.42f, 0.32f)

    /**
     * Rows of searchable area ABOVE the detection rectangle.
     */
    const val EXTRA_TOP_ROWS = 1f
}
