/*
 * A predicate that reports whether a trip day page is marked stale.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.TripDayPage

private object TripDayStale : (TripDayPage) -> Boolean {
    override fun invoke(page: TripDayPage): Boolean = page.stale
}
