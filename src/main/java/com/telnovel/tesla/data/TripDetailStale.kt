/*
 * A predicate that reports whether a trip detail is marked stale.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.TripDetail

private object TripDetailStale : (TripDetail) -> Boolean {
    override fun invoke(detail: TripDetail): Boolean = detail.stale
}
