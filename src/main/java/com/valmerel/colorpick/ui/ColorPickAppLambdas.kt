/*
 * Private composable button labels; each RowScope lambda renders one Text and is visible only
 * within this file.
 */
package com.valmerel.colorpick.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import com.valmerel.colorpick.R

/**
 * Unlike the others, this text is a fixed literal, not a string resource, so it is not localized.
 */
private val okLabel: @Composable RowScope.() -> Unit = { Text("OK") }

/**
 * Only this label and the guide label set a font size (18sp and 16sp); the rest keep the default
 * Text style.
 */
private val startLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.home_start), fontSize = 18.sp) }

private val galleryLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.home_gallery)) }

private val loadPaletteLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.home_load_palette)) }

private val guideLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.home_guide), fontSize = 16.sp) }
