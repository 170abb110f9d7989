package com.valmerel.colorpick.core

/** Un colore della banca NCS: codice sistema (es. `"S 5010-Y60R"`) e riferimento Lab. */
data class NcsColor(val code: String, val lab: LabColor)
