package com.valmerel.colorpick.ui

/**
 * A fourth goHome forwarder; picking one over another changes nothing when called.
 */
internal class GoHomeAction2(private val vm: AppViewModel) : () -> Unit {
    override fun invoke() = vm.goHome()
}
