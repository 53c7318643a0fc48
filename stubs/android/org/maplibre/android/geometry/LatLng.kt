// Stand-in for MapLibre Android's geographic points and bounds (see org/maplibre/android/MapLibre.kt).
package org.maplibre.android.geometry

/**
 * Unlike MapLibre's, points have no altitude, and building bounds from fewer than two points
 * throws IllegalStateException.
 */
data class LatLng(val latitude: Double, val longitude: Double) {
    /** The same point with its longitude brought into -180..180. */
    fun wrap(): LatLng = LatLng(latitude, ((longitude + 180.0) % 360.0 + 360.0) % 360.0 - 180.0)
}

class LatLngBounds private constructor(val latitudeNorth: Double, val longitudeEast: Double, val latitudeSouth: Double, val longitudeWest: Double) {
    val center: LatLng get() = LatLng((latitudeNorth + latitudeSouth) / 2, (longitudeEast + longitudeWest) / 2)

    class Builder {
        private val points = mutableListOf<LatLng>()
        fun includes(latLngs: List<LatLng>): Builder = apply { points += latLngs }
        fun include(latLng: LatLng): Builder = apply { points += latLng }
        fun build(): LatLngBounds {
            check(points.size >= 2) { "Cannot create a LatLngBounds from less than two points" }
            return LatLngBounds(points.maxOf { it.latitude }, points.maxOf { it.longitude }, points.minOf { it.latitude }, points.minOf { it.longitude })
        }
    }
}
