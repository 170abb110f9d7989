package com.valmerel.colorpick.ui

/** Ruolo dello scatto nel wizard della camera. */
enum class ShotStep {
    CHECKER, // foto della scacchiera
    SURFACE, // foto del colore da misurare
}
