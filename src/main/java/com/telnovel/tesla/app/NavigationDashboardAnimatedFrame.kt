/*
 * Wraps a stack frame's top, height and visibility in Compose Animatables so each can animate on
 * its own.
 */
package com.telnovel.tesla.app

import androidx.compose.animation.core.Animatable

/**
 * The frame is read only here, so later updates must be applied through the Animatables.
 */
internal class NavigationDashboardAnimatedFrame(frame: NavigationDashboardStackFrame) {
    val top = Animatable(frame.top)
    val height = Animatable(frame.height)
    /**
     * Visibility turns into alpha: a visible frame starts at 1f and a hidden one at 0f.
     */
    val alpha = Animatable(if (frame.visible) 1f else 0f)
}
