package com.valmerel.colorpick.ui

import androidx.compose.runtime.MutableState

 /** Annulla la conferma (chiude il dialog). */
internal class DismissConfirmNewAction(
    private val confirmNew: MutableState<Boolean>
) : () -> Unit {
    /**
     * Only clears the flag; unlike ConfirmNewAction, nothing else runs.
     */
    override fun invoke() {
        confirmNew.value = false
    }
}
