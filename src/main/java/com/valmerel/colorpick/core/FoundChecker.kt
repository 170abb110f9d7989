package com.valmerel.colorpick.core

/** Staffetto individuato: [corners] sono gli 8 valori (x,y) dei 4 angoli. */
data class FoundChecker(val corners: FloatArray, val model: CheckerModel)
