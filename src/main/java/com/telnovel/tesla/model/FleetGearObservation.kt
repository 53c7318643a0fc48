/*
 * Holds a gear value with the time it changed and the time it was observed.
 */
package com.telnovel.tesla.model

import java.time.Instant

data class FleetGearObservation(
    val gear: String,
    val changedAt: Instant,
    val observedAt: Instant,
)
