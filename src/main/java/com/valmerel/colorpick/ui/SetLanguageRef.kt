/*
 * Takes an AppLanguage value and passes it unchanged to setLanguage on the view model.
 */
package com.valmerel.colorpick.ui

internal class SetLanguageRef(private val viewModel: AppViewModel) : (AppLanguage) -> Unit {
    override operator fun invoke(language: AppLanguage) = viewModel.setLanguage(language)
}
