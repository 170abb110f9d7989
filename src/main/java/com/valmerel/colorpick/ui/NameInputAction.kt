package com.valmerel.colorpick.ui

import androidx.compose.runtime.MutableState

/** Aggiorna il nome mentre l'utente digita, troncando a 60 caratteri. */
internal class NameInputAction(
    private val name: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        // Longer input keeps its first 60 chars instead of being rejected.
        name.value = it.take(60)
    }
}
