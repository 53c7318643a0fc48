package com.telnovel.tesla.model

/** A point in the given coordinate system; countryCode is set when a lookup resolved it. */
data class MapCoordinate(
    val latitude: Double,
    val longitude: Double,
    val system: CoordinateSystem,
    val countryCode: String? = null
) {
    val isValid: Boolean
        get() = latitude in -90.0..90.0 && longitude in -180.0..180.0
}
