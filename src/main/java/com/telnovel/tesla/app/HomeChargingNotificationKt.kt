/*
 * Decides whether a price-entry offer for a charging status route should be shown now, wait for
 * fresher data, or be dropped. Routes without a price editor or session id are discarded. The
 * check waits until the live data is fresh, newer than the notification's arrival and for the same
 * session, matched case-insensitively. Sessions for another vehicle, sessions no longer live and
 * AC sessions are discarded; DC is ready and any other source keeps waiting.
 */
@file:JvmName("HomeChargingNotificationKt")

package com.telnovel.tesla.app

import com.telnovel.tesla.model.ChargingEvent
import java.time.Instant

internal fun homeChargingNotificationPriceOffer(
    route: AppRoute.ChargingStatus,
    charging: LiveChargingUiState,
    receivedAt: Instant,
): HomeChargingPriceOffer {
    val targetRoute = route
    if (!targetRoute.presentPriceEditor || targetRoute.sessionId == null) {
        return HomeChargingPriceOffer.DISCARD
    }
    // A missing last-success time makes the null-safe comparison non-false, so it waits, as it
    // does for a time before receivedAt.
    if (charging.stale || charging.lastSuccessfulAt?.isBefore(receivedAt) != false) {
        return HomeChargingPriceOffer.WAITING
    }
    val event = charging.status?.session ?: return HomeChargingPriceOffer.WAITING
    if (!event.eventId.equals(targetRoute.sessionId, ignoreCase = true)) {
        return HomeChargingPriceOffer.WAITING
    }
    val sameVehicle = normalizedVinOrNull(event.vin) == normalizedVinOrNull(targetRoute.requestedVin)
    if (!sameVehicle || !homeChargingHasLiveSession(charging.status) || event.isAcCharging) {
        return HomeChargingPriceOffer.DISCARD
    }
    return if (event.isDcCharging) {
        HomeChargingPriceOffer.READY
    } else {
        HomeChargingPriceOffer.WAITING
    }
}

private val ChargingEvent.isDcCharging get() = source?.trim().equals("dc", ignoreCase = true)
private val ChargingEvent.isAcCharging get() = source?.trim().equals("ac", ignoreCase = true)
