/*
 * Saves the typed name via onSave, hides the save dialog, then shows a short toast.
 */
package com.valmerel.colorpick.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

 /** Salva palette col nome scelto, chiude il dialog e notifica l'utente. */
internal class SaveAction(
    private val onSave: (String) -> Unit,
    private val context: Context,
    private val savedNamed: String,
    private val name: MutableState<String>,
    private val showSave: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Reads name at call time, so the latest typed value is what gets saved.
        onSave(name.value)
        showSave.value = false
        Toast.makeText(context, savedNamed, Toast.LENGTH_SHORT).show()
    }
}
