package com.valmerel.colorpick.core

/** Una riga della palette esportata: bandella NCS + colore misurato. */
data class PaletteRow(
    val ncsCode: String,
    val ncsArgb: Int,
    val measuredArgb: Int,
    val measuredHex: String,
)
