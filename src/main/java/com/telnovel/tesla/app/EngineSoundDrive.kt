/*
 * An immutable value holding speed, optional power and acceleration, and a freshness flag.
 */
package com.telnovel.tesla.app

internal data class EngineSoundDrive(
    val speedKph: Double,
    val powerKw: Double?,
    val acceleration: Double?,
    val fresh: Boolean
)
