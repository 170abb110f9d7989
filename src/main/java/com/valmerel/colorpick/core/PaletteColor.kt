package com.valmerel.colorpick.core

/** Colore misurato + abbinamento NCS con la relativa CIEDE2000. */
data class PaletteColor(
    val id: Long,
    val ncsCode: String,
    val ncsLab: LabColor,
    val deltaE00: Float,
    /** Colore misurato. */
    val measuredLab: LabColor,
) {
    /** Conversione sRGB per la resa grafica. */
    val measured: Srgb get() = ColorMath.labToSrgb(measuredLab)
    /**
     * Like measured, recomputed from ncsLab on every read; nothing is cached.
     */
    val ncs: Srgb get() = ColorMath.labToSrgb(ncsLab)
}
