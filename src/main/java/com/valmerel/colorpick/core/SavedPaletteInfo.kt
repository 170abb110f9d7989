package com.valmerel.colorpick.core

/** List metadata for a saved palette. */
data class SavedPaletteInfo(
    val name: String,
    val count: Int,
    val savedAt: Long,
)
