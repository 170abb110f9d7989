package com.valmerel.colorpick.ui

/** ΔE threshold above which a calibration warning is shown. */
const val CALIBRATION_WARNING_DE = 4f
