package com.valmerel.colorpick.core

/** Supported checker models and their target data files. */
enum class CheckerModel(val label: String, val targetFile: String) {
    /**
     * The target file names contain spaces and mixed case; use them exactly as given.
     */
    S1("PFCL RCC V.S1", "CC silicone.dat"),
    V8("PFCL RCC V.8", "TARGET-8.dat"),
}
