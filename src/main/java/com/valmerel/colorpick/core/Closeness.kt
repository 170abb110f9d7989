/*
 * Five bands, closest first, that ColorMath.closeness returns.
 */
package com.valmerel.colorpick.core

enum class Closeness { IDENTICAL, NEARLY_IDENTICAL, VERY_SIMILAR, SIMILAR, DIFFERENT }
