package com.valmerel.colorpick.ui

import androidx.compose.runtime.MutableState

/** Esegue onNew e chiude il dialog di conferma. */
internal class ConfirmNewAction(
    private val onNew: () -> Unit,
    private val confirmNew: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // If onNew throws, confirmNew stays true, keeping the dialog open.
        onNew()
        confirmNew.value = false
    }
}
