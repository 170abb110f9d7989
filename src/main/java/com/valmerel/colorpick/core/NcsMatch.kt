/*
 * Pairs an NCS colour with its CIEDE2000 distance from a target.
 */
package com.valmerel.colorpick.core

data class NcsMatch(val color: NcsColor, val deltaE00: Float)
