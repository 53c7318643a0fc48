/*
 * Returns the visible range to refresh after a deletion only in the foreground and only for the
 * same owner; otherwise it returns null.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.TripPeriod

internal class TripDeletionRefresh(
    val owner: TripPeriodOwner
) {
    fun visibleRange(
        currentOwner: TripPeriodOwner?,
        foreground: Boolean,
        visibleRange: Pair<TripPeriod, Int>?
    ): Pair<TripPeriod, Int>? {
        return if (!foreground || currentOwner != owner) null else visibleRange
    }
}
