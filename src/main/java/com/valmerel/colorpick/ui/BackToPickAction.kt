/*
 * A no-argument function object that calls backToPick on the view model it holds.
 */
package com.valmerel.colorpick.ui

internal class BackToPickAction(private val vm: AppViewModel) : () -> Unit {
    override fun invoke() = vm.backToPick()
}
