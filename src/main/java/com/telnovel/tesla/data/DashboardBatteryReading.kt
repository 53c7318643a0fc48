/*
 * Pairs one battery value with the time it was reported, when that time is known.
 */
package com.telnovel.tesla.data

import java.time.Instant

internal data class DashboardBatteryReading(
    val value: Double,
    val updatedAt: Instant?
)
