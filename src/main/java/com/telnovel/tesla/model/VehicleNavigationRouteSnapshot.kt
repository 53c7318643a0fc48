package com.telnovel.tesla.model

/** The route the car's own navigation reports; active once it carries a destination position. */
data class VehicleNavigationRouteSnapshot(
    val destination: String,
    val latitude: Double?,
    val longitude: Double?,
    val remainingMeters: Double?,
    val remainingSeconds: Double?,
    val arrivalBatteryPercent: Int?
) {
    val active: Boolean
        get() = latitude != null && longitude != null
}
