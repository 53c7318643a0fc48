/*
 * Vertical position of one stacked item; zero height means hidden.
 */
package com.telnovel.tesla.app

internal data class NavigationDashboardStackFrame(
    val top: Float,
    val height: Float
) {
    val visible: Boolean
        get() = height > 0f
}
