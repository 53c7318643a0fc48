/*
 * Holds a charging event with the route and account it came from, and returns it only for a
 * matching lookup.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.ChargingEvent

internal data class ChargingDetailSummary(
    val route: AppRoute.ChargingSessionDetail,
    val account: ChargingDetailAccount,
    val event: ChargingEvent
) {
    fun forEntry(route: AppRoute, account: ChargingDetailAccount, sessionId: String): ChargingEvent? {
        return event.takeIf {
            // Route must be the same instance and account equal by value; ids compare ignoring
            // case, and a null event vin accepts any session vin.
            this.route === route &&
                this.account == account &&
                it.eventId.equals(sessionId, ignoreCase = true) &&
                (it.vin == null || it.vin.equals(account.session.vin, ignoreCase = true))
        }
    }
}
