/*
 * Carries charging totals: sessionCount and currency are required, totals may be null, and the
 * dates and lastChargedAt default to null.
 */
package com.telnovel.tesla.model

import java.time.Instant

data class ChargingSummary(
    val sessionCount: Int,
    val totalKilowattHours: Double?,
    val totalCost: Double?,
    val currency: String,
    val startDate: String? = null,
    val endDate: String? = null,
    val lastChargedAt: Instant? = null
)
