package com.telnovel.tesla

/**
 * Takes no arguments. Returns navigateBack's result as is.
 */
internal class NavigateBackReference(private val target: MainActivity) : () -> Boolean {
    override fun invoke(): Boolean = target.navigateBack()
}
