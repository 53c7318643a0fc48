/*
 * A predicate that reports whether a trip period response is marked stale.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.TripPeriodResponse

private object TripPeriodStale : (TripPeriodResponse) -> Boolean {
    override fun invoke(response: TripPeriodResponse): Boolean = response.stale
}
