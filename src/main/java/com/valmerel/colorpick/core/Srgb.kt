package com.valmerel.colorpick.core

/** sRGB triple in [0,255]; [inGamut] false if the colour had to be clipped. */
data class Srgb(val r: Int, val g: Int, val b: Int, val inGamut: Boolean) {
    /**
     * Alpha is always opaque; for example, (255,128,0) gives 0xFFFF8000.
     */
    val hex: String get() = "#%02X%02X%02X".format(r, g, b)
    val argb: Int get() = (0xFF shl 24) or (r shl 16) or (g shl 8) or b
}
