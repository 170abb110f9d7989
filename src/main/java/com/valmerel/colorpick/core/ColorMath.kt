/*
 * Converts 8-bit sRGB to L*a*b* by gamma-decoding to linear RGB, mixing to XYZ and dividing by the
 * reference white, and back by reversing each step; also sorts a CIEDE2000 distance into a band.
 */
package com.valmerel.colorpick.core

import kotlin.math.cbrt
import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * sRGB <-> CIE L*a*b* conversion and the "closeness" classification shown next to a pick.
 */
object ColorMath {

    // Reference white (D65, 10° observer).
    private const val XN = 0.94811
    private const val YN = 1.00000
    private const val ZN = 1.07304

    /**
     * Maps a CIEDE2000 distance to a closeness band.
     */
    fun closeness(deltaE00: Float) = when {
        // Bands are tested in rising order with exclusive upper limits, so 2.5 gives VERY_SIMILAR,
        // exactly 1.0 gives NEARLY_IDENTICAL, and NaN fails every test and gives DIFFERENT.
        deltaE00 < 1f  -> Closeness.IDENTICAL
        deltaE00 < 2f  -> Closeness.NEARLY_IDENTICAL
        deltaE00 < 3.5f -> Closeness.VERY_SIMILAR
        deltaE00 < 6f  -> Closeness.SIMILAR
        else -> Closeness.DIFFERENT
    }

    private fun srgbToLabLin(c: Int): Double {
        // Values up to 0.04045 use the linear segment: channel 10 gives 0.0392 / 12.92 ≈ 0.003,
        // while 255 gives 1.0.
        val v = c / 255.0
        return if (v <= 0.04045) v / 12.92 else ((v + 0.055) / 1.055).pow(2.4)
    }

    /**
     * Below (6/29)^3 a straight line replaces the cube root, which it meets there; a ratio of 1
     * gives fy = 1, so L* = 100.
     */
    private fun srgbToLabF(t: Double): Double =
        if (t > (6.0 / 29.0).pow(3.0)) cbrt(t) else t / (3.0 * (6.0 / 29.0).pow(2.0)) + 4.0 / 29.0

    /** sRGB (0..255) -> L*a*b*. */
    fun srgbToLab(r: Int, g: Int, b: Int): LabColor {
        val lr = srgbToLabLin(r); val lg = srgbToLabLin(g); val lb = srgbToLabLin(b)
        val x = 0.4124564 * lr + 0.3575761 * lg + 0.1804375 * lb
        val y = 0.2126729 * lr + 0.7151522 * lg + 0.0721750 * lb
        val z = 0.0193339 * lr + 0.1191920 * lg + 0.9503041 * lb
        val fx = srgbToLabF(x / XN); val fy = srgbToLabF(y / YN); val fz = srgbToLabF(z / ZN)
        return LabColor(
            (116.0 * fy - 16.0).toFloat(),
            (500.0 * (fx - fy)).toFloat(),
            (200.0 * (fy - fz)).toFloat(),
        )
    }

    /**
     * Undoes srgbToLabF: above 6/29, the cube root of its threshold, cube; otherwise invert the
     * line.
     */
    private fun labToSrgbInv(t: Double): Double =
        if (t > 6.0 / 29.0) t * t * t
        else 3.0 * (6.0 / 29.0).pow(2.0) * (t - 4.0 / 29.0)

    private fun labToSrgbEnc(c: Double): Int {
        val v = c.coerceIn(0.0, 1.0)
        val e = if (v <= 0.0031308) v * 12.92 else 1.055 * v.pow(1.0 / 2.4) - 0.055
        return (e * 255.0).roundToInt().coerceIn(0, 255)
    }

    /** L*a*b* -> sRGB (0..255) + in-gamut flag. */
    fun labToSrgb(lab: LabColor): Srgb {
        val fy = (lab.l + 16.0) / 116.0
        val fx = fy + lab.a / 500.0
        val fz = fy - lab.b / 200.0
        val x = XN * labToSrgbInv(fx); val y = YN * labToSrgbInv(fy); val z = ZN * labToSrgbInv(fz)
        val rl = 3.2404542 * x - 1.5371385 * y - 0.4985314 * z
        val gl = -0.9692660 * x + 1.8760108 * y + 0.0415560 * z
        val bl = 0.0556434 * x - 0.2040259 * y + 1.0572252 * z
        // Tested on the unclamped linear values with a 0.002 margin, so rounding noise just past 0
        // or 1 still counts as in gamut.
        val inGamut = listOf(rl, gl, bl).all { it in -0.002..1.002 }
        return Srgb(labToSrgbEnc(rl), labToSrgbEnc(gl), labToSrgbEnc(bl), inGamut)
    }
}
