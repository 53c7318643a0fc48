/*
 * Decides whether leaving a trip detail route should refresh the visible trip range. Instances
 * come only from the companion factories, and those require the request session to match the
 * owner's authorized session key.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.SessionKey
import com.telnovel.tesla.model.TripPeriod

internal class TripDetailReturnRefresh private constructor(
    val route: AppRoute.TripDetail,
    private val owner: TripPeriodOwner
) {
    fun rangeOnReturn(
        leavingRoute: AppRoute.TripDetail,
        currentOwner: TripPeriodOwner?,
        visibleRange: Pair<TripPeriod, Int>?
    ): Pair<TripPeriod, Int>? {
        // The route is compared by identity, so only the exact route object this was built for
        // matches. Only day and week ranges are returned.
        return visibleRange?.takeIf { range ->
            leavingRoute === route && currentOwner == owner &&
                (range.first == TripPeriod.DAY || range.first == TripPeriod.WEEK)
        }
    }

    companion object {
        fun fromAuthorizedRequest(
            route: AppRoute.TripDetail,
            owner: TripPeriodOwner,
            requestSession: SessionKey
        ): TripDetailReturnRefresh? {
            return if (requestSession == owner.authorization.sessionKey) {
                TripDetailReturnRefresh(route, owner)
            } else {
                null
            }
        }

        fun fromFailure(
            reason: String,
            route: AppRoute.TripDetail,
            owner: TripPeriodOwner,
            requestSession: SessionKey
        ): TripDetailReturnRefresh? {
            // Only http_404 and http_410 failures qualify, and still only for the authorized
            // session.
            return if (reason == "http_404" || reason == "http_410") {
                fromAuthorizedRequest(route, owner, requestSession)
            } else {
                null
            }
        }
    }
}
