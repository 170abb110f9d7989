package com.valmerel.colorpick.ui

/** Modalita' di scatto. */
enum class CaptureMode {
    /** Un solo scatto. */
    SINGLE,

    /** Due scatti. */
    TWO_SHOTS,
}
