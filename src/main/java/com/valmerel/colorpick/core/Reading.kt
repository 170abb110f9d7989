package com.valmerel.colorpick.core

/**
 * Result of sampling one point: Lab, sRGB, nearest NCS codes and
 * the pixel it was taken from.
 */
data class Reading(
    val x: Int,
    val y: Int,
    val lab: LabColor,
    val srgb: Srgb,
    val matches: List<NcsMatch>,
)
