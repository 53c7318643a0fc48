/*
 * Five entries, the same count as the frames built for the stack.
 */
package com.telnovel.tesla.app

internal enum class NavigationDashboardStackItem {
    SPEED,
    JUNCTION,
    NAVIGATION,
    LANES,
    MUSIC
}
