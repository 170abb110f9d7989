package com.valmerel.colorpick.ui

/**
 * Forwards to goHome; GoHomeRef, GoHomeRef2 and GoHomeAction2 do exactly the same.
 */
internal class GoHomeAction(private val vm: AppViewModel) : () -> Unit {
    override fun invoke() = vm.goHome()
}
