package com.telnovel.tesla.app

import com.telnovel.tesla.model.ChargingEvent
import com.telnovel.tesla.model.SessionKey

/**
 * Status is offered only while the stored target still matches this session and owner. Otherwise
 * the lambda yields null.
 */
private suspend fun MainViewModel.considerHomeChargingReferencePricing(
    pricing: HomeChargingReferencePricing,
    session: SessionKey,
    event: ChargingEvent,
    owner: HomeControlOwner,
) {
    val applied = pricing.applyIfCurrent(session, event.eventId) {
        homeChargingReferenceTarget
            ?.takeIf { target ->
                target.session == session &&
                    target.owner == owner &&
                    homeChargingReferenceOwner(session) == owner
            }
            ?.status
    }
    val target = homeChargingReferenceTarget
    // Target is read again after applying. Live charging refreshes only if it still carries this
    // session, owner and event.
    if (applied &&
        target != null &&
        target.session == session &&
        target.owner == owner &&
        target.status.session?.eventId == event.eventId &&
        homeChargingReferenceOwner(session) == owner
    ) {
        refreshLiveCharging(session)
    }
}
