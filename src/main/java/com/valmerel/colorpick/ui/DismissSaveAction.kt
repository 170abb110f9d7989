/*
 * Hides the save dialog by clearing the shared showSave flag, saving nothing.
 */
package com.valmerel.colorpick.ui

import androidx.compose.runtime.MutableState

internal class DismissSaveAction(
    private val showSave: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showSave.value = false
    }
}
