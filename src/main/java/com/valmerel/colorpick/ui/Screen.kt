/*
 * Names the screens the app moves between, from HOME to LOAD_PALETTE.
 */
package com.valmerel.colorpick.ui

enum class Screen { HOME, CAMERA, PROCESSING, CORNERS, PICK, PALETTE, LOAD_PALETTE }
