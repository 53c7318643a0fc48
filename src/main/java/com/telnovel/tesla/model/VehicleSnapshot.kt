/*
 * Immutable vehicle status reading; every field except displayName and vin is nullable, so any
 * reading may be absent.
 */
package com.telnovel.tesla.model

import java.time.Instant

data class VehicleSnapshot(
    val displayName: String,
    val vin: String,
    val batteryPercent: Int?,
    val rangeKilometers: Double?,
    val gear: String?,
    val outsideTemperatureCelsius: Double?,
    val powerKilowatts: Double?,
    val updatedAt: Instant?,
)
