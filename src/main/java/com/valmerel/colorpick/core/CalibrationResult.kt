package com.valmerel.colorpick.core

/**
 * @property meanDeltaE mean colour error against the model target
 */
data class CalibrationResult(
    val model: CheckerModel,
    val corners: FloatArray, // clockwise TL,TR,BR,BL in image px
    val meanDeltaE: Float,
    val maxDeltaE: Float,
    val refined: Boolean,
)
