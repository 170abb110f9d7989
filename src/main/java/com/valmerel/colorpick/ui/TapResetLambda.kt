/*
 * Puts the sheet back to its unscaled, unshifted view on double tap.
 */
package com.valmerel.colorpick.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

/**
 * Doppio tocco: azzera zoom e pan.
 */
internal class TapResetLambda(
    private val zoomState: MutableFloatState,
    private val panState: MutableState<Offset>,
) : (Offset) -> Unit {

    override fun invoke(offset: Offset) {
        zoomState.floatValue = 1f
        // At zoom 1, TransformUpdateLambda allows only zero pan, since its limit boxW*(1-1)/2 is
        // 0.
        panState.value = Offset.Zero
    }
}
