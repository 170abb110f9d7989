/*
 * Adapts setCornersModel to a (CheckerModel) -> Unit and passes the CheckerModel argument to it
 * unchanged.
 */
package com.valmerel.colorpick.ui

import com.valmerel.colorpick.core.CheckerModel

internal class SetCornersModelRef(private val viewModel: AppViewModel) : (CheckerModel) -> Unit {
    override operator fun invoke(model: CheckerModel) = viewModel.setCornersModel(model)
}
