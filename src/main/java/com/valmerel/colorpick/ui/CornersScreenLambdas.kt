package com.valmerel.colorpick.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.valmerel.colorpick.R

/**
 * Private to this file, so other files in this package can reuse the names lambda1 and lambda2
 * without clashing.
 */
private val lambda1: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.corners_retake)) }

private val lambda2: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.corners_refine)) }
