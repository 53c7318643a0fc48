/*
 * Holds one charging session as an immutable value: timing, energy, cost, place, vehicle, state
 * and telemetry; as a data class it compares and copies by every field.
 */
package com.telnovel.tesla.model

import java.time.Instant

/**
 * eventId, telemetry, invoiceAvailable, charging and incomplete must be given non-null; location
 * defaults to null and statusReported to true when omitted.
 */
data class ChargingEvent(
    val eventId: String,
    val startedAt: Instant?,
    val endedAt: Instant?,
    val estimatedEndAt: Instant?,
    val energyKilowattHours: Double?,
    val integratedEnergyKilowattHours: Double?,
    val integratedAt: Instant?,
    val averagePowerKilowatts: Double?,
    val lossEnergyKilowattHours: Double?,
    val legacyCost: Double?,
    val electricityUnitPrice: Double?,
    val totalCost: Double?,
    val electricityPriceSource: String?,
    val currency: String?,
    val locationName: String?,
    val vehicleName: String?,
    val vin: String?,
    val invoiceAvailable: Boolean,
    val source: String?,
    val lastUpdatedAt: Instant?,
    val chargingState: String?,
    val status: String?,
    val charging: Boolean,
    val incomplete: Boolean,
    val telemetry: ChargingTelemetry,
    val location: MapCoordinate? = null,
    val statusReported: Boolean = true
)
