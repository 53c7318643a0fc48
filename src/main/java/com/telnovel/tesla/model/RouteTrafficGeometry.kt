/*
 * Pure geometry helpers with no shared state. distance gives the great-circle length between two
 * coordinates using the haversine formula and a latitude-adjusted radius. interpolate finds a
 * point a given fraction of the way along a Mercator-straight line.
 */
package com.telnovel.tesla.model

import kotlin.math.PI
import kotlin.math.absoluteValue
import kotlin.math.atan
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.sin
import kotlin.math.sinh
import kotlin.math.sqrt
import kotlin.math.tan

object RouteTrafficGeometry {
    private const val MapKitEquatorRadiusMeters = 6_378_160.0
    private const val MapKitLatitudeRadiusReductionMeters = 21_000.0

    fun distance(a: MapCoordinate, b: MapCoordinate): Double {
        val originLatitude = Math.toRadians(a.latitude)
        val destinationLatitude = Math.toRadians(b.latitude)
        val halfLatitudeDelta = Math.toRadians(b.latitude - a.latitude) / 2.0
        val halfLongitudeDelta = Math.toRadians(b.longitude - a.longitude) / 2.0
        // The haversine term is clamped to [0, 1] so rounding can never make sqrt(1 - h) return
        // NaN.
        val haversine = (
            sin(halfLatitudeDelta) * sin(halfLatitudeDelta) +
                cos(originLatitude) * cos(destinationLatitude) *
                sin(halfLongitudeDelta) * sin(halfLongitudeDelta)
            ).coerceIn(0.0, 1.0)
        // The radius uses only a's latitude: 6,378,160 m at the equator, 6,367,660 m at 30° and
        // 6,357,160 m at a pole, so swapping the arguments can shift the result.
        val usedEquatorRadius = MapKitEquatorRadiusMeters - sin(originLatitude).absoluteValue *
            MapKitLatitudeRadiusReductionMeters
        val angularDistance = 2.0 * atan2(sqrt(haversine), sqrt(1.0 - haversine))
        return usedEquatorRadius * angularDistance
    }

    fun interpolate(a: MapCoordinate, b: MapCoordinate, fraction: Double): MapCoordinate {
        // Fractions outside 0..1 return the endpoints unchanged, so there is no extrapolation.
        if (fraction <= 0.0) return a
        if (fraction >= 1.0) return b
        fun mercatorY(latitude: Double): Double = ln(
            tan(PI / 4.0 + Math.toRadians(latitude) / 2.0),
        )
        // Latitude moves linearly in Mercator y and then maps back through atan(sinh). Halfway
        // between 0° and 60°, this gives about 35.2° rather than 30°; longitude is linear and
        // keeps a's system.
        val latitude = Math.toDegrees(
            atan(
                sinh(
                    mercatorY(a.latitude) +
                        (mercatorY(b.latitude) - mercatorY(a.latitude)) * fraction,
                ),
            ),
        )
        return MapCoordinate(
            latitude = latitude,
            longitude = a.longitude + (b.longitude - a.longitude) * fraction,
            system = a.system,
        )
    }
}
