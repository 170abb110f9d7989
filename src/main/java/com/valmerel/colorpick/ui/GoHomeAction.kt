package com.valmerel.colorpick.ui

/**
 * Forwards to goHome; GoHomeRef, GoHomeFromPickRef and GoHomeOnBackKeyAction do exactly the
 * same.
 */
internal class GoHomeAction(private val vm: AppViewModel) : () -> Unit {
    override fun invoke() = vm.goHome()
}
