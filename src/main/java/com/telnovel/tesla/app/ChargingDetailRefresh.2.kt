package com.telnovel.tesla.app

import com.telnovel.tesla.model.ChargingEvent
import com.telnovel.tesla.model.ChargingSample

internal fun HomeCardsUiState.verifiedHomeChargingEvent(
    owner: ChargingDetailAccount,
    sessionId: String
): ChargingEvent? {
    val session = liveCharging.status?.session ?: return null
    return session.takeIf {
        // Only the live session owned by the same account matches; a blank eventId never matches,
        // and a session without a vin is accepted.
        liveChargingAccount == owner &&
            it.eventId.isNotBlank() &&
            it.eventId.equals(sessionId, ignoreCase = true) &&
            (it.vin == null || it.vin.equals(owner.session.vin, ignoreCase = true))
    }
}

internal fun String.invalidatesChargingDetail(): Boolean = when (this) {
    "charging_detail_wrong_session", "charging_detail_missing_session",
    "http_401", "http_403", "http_404", "http_409", "http_410" -> true
    else -> false
}

/**
 * For duplicate sampleIds the last sample wins; equal sampledAt values are ordered by sampleId.
 */
internal fun normalizeChargingDetailSamples(samples: List<ChargingSample>): List<ChargingSample> =
    samples.associateBy { it.sampleId }
        .values
        .sortedWith(compareBy<ChargingSample> { it.sampledAt }.thenBy { it.sampleId })
