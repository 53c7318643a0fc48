/*
 * Immutable navigation summary; remaining distance, remaining time and arrival battery are
 * nullable but must be passed, while arrival time, progress and exact battery default to null.
 */
package com.telnovel.tesla.model

import java.time.Instant

data class NavigationSnapshot(
    val active: Boolean,
    val source: String,
    /** 目的地名。 */
    val destination: String,
    val remainingMeters: Double?,
    val remainingSeconds: Double?,
    val arrivalBatteryPercent: Int?,
    val arrivalAt: Instant? = null,
    val progress: Double? = null,
    val arrivalBatteryPercentExact: Double? = null,
)
