/*
 * Picks the open charging session that still needs a reference price, then finds a coordinate for
 * the tariff lookup. The coordinate comes from the event's own location first, falling back to a
 * fresh, accurate phone fix. It is kept only if valid and in CN or of unknown country. The JvmName
 * sets the generated class name.
 */
@file:JvmName("ChargingReferenceTariffRepositoryKt")

package com.telnovel.tesla.data

import com.telnovel.tesla.model.ChargingEvent
import com.telnovel.tesla.model.CurrentChargingStatus
import com.telnovel.tesla.model.DeviceLocationFix
import com.telnovel.tesla.model.MapCoordinate
import com.telnovel.tesla.model.SessionKey
import java.time.Instant

/**
 * Only event ids of exactly 32 hex characters, in either case, qualify.
 */
private val ChargingSessionId = Regex("^[0-9a-fA-F]{32}$")

fun CurrentChargingStatus.referencePricingSession(session: SessionKey): ChargingEvent? {
    // Both the status and its event must be charging, and the event open, complete and for this
    // VIN. No unit price, cost or price source may be set yet, so a session that is already priced
    // is never picked again.
    val active = this.session
        ?.takeIf { event ->
            charging &&
                event.charging &&
                event.endedAt == null &&
                !event.incomplete &&
                event.vin == session.vin &&
                ChargingSessionId.matches(event.eventId) &&
                event.electricityUnitPrice == null &&
                event.totalCost == null &&
                event.electricityPriceSource.isNullOrBlank()
        }
        ?: return null
    return active
}

fun ChargingEvent.referenceTariffCoordinate(
    phoneFix: DeviceLocationFix?,
    now: Instant,
): MapCoordinate? {
    val coordinate = location ?: run {
        // For example, a fix 20 s old or accurate to 60 m is dropped, as is one stamped after now.
        val resolvedPhoneFix = phoneFix?.takeIf { fix ->
            fix.horizontalAccuracyMeters in 0.0..50.0 &&
                !fix.capturedAt.isBefore(now.minusSeconds(15)) &&
                !fix.capturedAt.isAfter(now)
        }
        resolvedPhoneFix?.coordinate
    } ?: return null
    // A null country code passes, so coordinates without a country still qualify.
    return coordinate.takeIf { point ->
        point.isValid &&
            (point.countryCode == null || point.countryCode.equals("CN", ignoreCase = true))
    }
}
