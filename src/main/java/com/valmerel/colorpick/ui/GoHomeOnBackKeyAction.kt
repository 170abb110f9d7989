/*
 * Invoking this function object runs goHome on the view model it holds.
 */
package com.valmerel.colorpick.ui

internal class GoHomeOnBackKeyAction(private val vm: AppViewModel) : () -> Unit {
    override fun invoke() = vm.goHome()
}
