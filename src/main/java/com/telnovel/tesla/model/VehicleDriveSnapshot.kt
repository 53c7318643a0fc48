/*
 * Holds one vehicle's driving readings taken at a single instant; speed, power, gear, route and
 * odometer may each be absent.
 */
package com.telnovel.tesla.model

import java.time.Instant

data class VehicleDriveSnapshot(
    val vin: String,
    val speedKilometersPerHour: Double?,
    val powerKilowatts: Double?,
    val gear: String?,
    val capturedAt: Instant,
    val navigationRoute: VehicleNavigationRouteSnapshot? = null,
    val odometerKilometers: Double? = null
)
