/*
 * Decides whether a pricing field of a charging event, matched to sessionId ignoring case, may be
 * edited: unit price only while charging, total cost only once completed with positive finite
 * energy.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.ChargingEvent

internal enum class DetailPricingField {
    UNIT_PRICE,
    TOTAL_COST;

    fun canEdit(session: ChargingEvent?, sessionId: String): Boolean {
        // A blank event id never matches, even when sessionId is also blank.
        if (session == null || session.eventId.isBlank() || !session.eventId.equals(sessionId, true)) return false
        return when (this) {
            UNIT_PRICE -> session.charging && session.status == "charging"
            TOTAL_COST -> {
                val energy = session.integratedEnergyKilowattHours
                session.status == "completed" &&
                    !session.charging &&
                    energy != null &&
                    energy.isFinite() &&
                    energy > 0
            }
        }
    }
}
