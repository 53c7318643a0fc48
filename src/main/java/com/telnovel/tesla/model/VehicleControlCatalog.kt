/*
 * Holds a snapshot of a vehicle's controls and its untyped reported state, with per-field update
 * times and freshness, source and fleet-refresh metadata.
 */
package com.telnovel.tesla.model

import java.time.Instant

/**
 * A numeric odometerMiles value of 100 gives about 160.93 kilometers; a missing, negative,
 * non-finite or non-numeric value gives null.
 */
data class VehicleControlCatalog(
    val vin: String,
    val fetchedAt: Instant,
    val controls: List<VehicleControlDescriptor>,
    val connectivityState: String? = null,
    val state: Map<String, Any> = emptyMap(),
    val fieldUpdatedAt: Map<String, Instant> = emptyMap(),
    val stateFresh: Boolean = false,
    val stateSource: String? = null,
    val fleetRefreshStatus: String? = null,
    val fleetRefreshedAt: Instant? = null
) {
    // Converts the reported odometer reading from miles; null when missing, negative or not finite.
    val odometerKilometers: Double?
        get() = (state["odometerMiles"] as? Number)
            ?.toDouble()
            ?.takeIf { it.isFinite() && it >= 0.0 }
            ?.times(1.609344)
            ?.takeIf { it.isFinite() }
}
