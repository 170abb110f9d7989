package com.valmerel.colorpick.core

/** Colore nello spazio CIELAB (L*, a*, b*). */
data class LabColor(val l: Float, val a: Float, val b: Float)
