package com.valmerel.colorpick.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.valmerel.colorpick.R

/**
 * Button labels of the corners screen, private to this file.
 */
private val retakeLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.corners_retake)) }

private val refineLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.corners_refine)) }
