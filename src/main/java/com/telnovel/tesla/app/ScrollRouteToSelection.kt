/*
 * Animates the route scroll to the centered offset when selectedIndex exceeds zero; otherwise it
 * jumps instantly to the top.
 */
package com.telnovel.tesla.app

import androidx.compose.foundation.ScrollState

internal suspend fun scrollRouteToSelection(
    selectedIndex: Int,
    routeScroll: ScrollState,
    centeredOffset: Int,
) {
    if (selectedIndex > 0) {
        routeScroll.animateScrollTo(centeredOffset)
    } else {
        routeScroll.scrollTo(0)
    }
}
