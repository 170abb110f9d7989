/*
 * Private composable label lambdas for the camera screen; each shows one string resource as Text
 * inside a row-scoped slot such as button content.
 */
package com.valmerel.colorpick.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.valmerel.colorpick.R

private val grantPermissionLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.camera_permission_grant)) }

private val backLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.back)) }
