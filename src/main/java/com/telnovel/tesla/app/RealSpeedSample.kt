/*
 * A speed reading stamped with its receipt time in elapsed milliseconds; acceleration is nullable
 * and stationaryConfirmed defaults to false.
 */
package com.telnovel.tesla.app

internal data class RealSpeedSample(
    val speedKilometersPerHour: Double,
    val accelerationMetersPerSecondSquared: Double?,
    val receivedAtElapsedMilliseconds: Long,
    val identity: Long,
    val stationaryConfirmed: Boolean = false
)
