/*
 * Holds charging readings as nullable values, so any reading may be absent, plus a string-keyed
 * map of further values that defaults to empty.
 */
package com.telnovel.tesla.model

data class ChargingTelemetry(
    val startStateOfChargePercent: Double?,
    val endStateOfChargePercent: Double?,
    val currentStateOfChargePercent: Double?,
    val acEnergyKilowattHours: Double?,
    val dcEnergyKilowattHours: Double?,
    val addedRangeKilometers: Double?,
    val peakPowerKilowatts: Double?,
    val latestPowerKilowatts: Double?,
    val peakChargeRateKilometersPerHour: Double?,
    val fastChargerType: String?,
    val fastChargerBrand: String?,
    val values: Map<String, Any?> = emptyMap()
)
