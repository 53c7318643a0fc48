/*
 * Picks a one-time initial map center from the first visible phone fix. The same center is
 * returned until finish() ends centering for good, and discardPendingCenter() lets the next fix
 * choose again.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.MapCoordinate

internal class AddressSearchPhoneCamera {
    private var initialCenter: MapCoordinate? = null
    private var finished = false

    val hasPendingCenter: Boolean get() = initialCenter != null

    fun centerFor(visibleFix: MapCoordinate?): MapCoordinate? {
        if (finished || visibleFix == null) return null
        val pendingCenter = initialCenter
        if (pendingCenter != null) return pendingCenter
        initialCenter = visibleFix
        return visibleFix
    }

    fun finish() {
        finished = true
        initialCenter = null
    }

    fun discardPendingCenter() {
        initialCenter = null
    }
}
