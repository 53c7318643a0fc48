/*
 * Converts a MapCoordinate between WGS84, GCJ02 and BD09 by chaining private one-step transforms.
 * convert checks the input, returns it unchanged when the systems match, and sends WGS84↔BD09
 * through GCJ02. The WGS84→GCJ02 offset comes from gcjDelta, which adds two polynomial-and-sine
 * fields scaled by latitude. The reverse has no closed form here, so gcj02ToWgs84 inverts it by
 * iteration. Points outside a fixed latitude/longitude box only get a new system tag in the GCJ02
 * steps, while the BD09 steps always apply.
 */
package com.telnovel.tesla.model

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/** Converts map coordinates between the WGS84, GCJ02 and BD09 systems. */
object CoordinateTransforms {
    private const val EARTH_RADIUS = 6_378_245.0
    private const val EARTH_ECCENTRICITY = 0.006_693_421_622_965_943
    private const val X_PI = kotlin.math.PI * 3_000.0 / 180.0

    /**
     * An invalid coordinate throws IllegalArgumentException from require. Every pair of distinct
     * systems has a branch, so the else is reached only if a new enum value is added.
     */
    fun convert(coordinate: MapCoordinate, destination: CoordinateSystem): MapCoordinate {
        require(coordinate.isValid) { "invalid coordinate" }
        // Returns the same instance rather than a copy when no conversion is needed.
        if (coordinate.system == destination) return coordinate
        return when (coordinate.system to destination) {
            CoordinateSystem.WGS84 to CoordinateSystem.GCJ02 -> wgs84ToGcj02(coordinate)
            // There is no direct WGS84-to-BD09 formula, so the GCJ02 offset is applied first and
            // the BD09 step on top; the BD09-to-WGS84 branch applies them in reverse order.
            CoordinateSystem.WGS84 to CoordinateSystem.BD09 ->
                gcj02ToBd09(wgs84ToGcj02(coordinate))
            CoordinateSystem.GCJ02 to CoordinateSystem.WGS84 -> gcj02ToWgs84(coordinate)
            CoordinateSystem.GCJ02 to CoordinateSystem.BD09 -> gcj02ToBd09(coordinate)
            CoordinateSystem.BD09 to CoordinateSystem.GCJ02 -> bd09ToGcj02(coordinate)
            CoordinateSystem.BD09 to CoordinateSystem.WGS84 ->
                gcj02ToWgs84(bd09ToGcj02(coordinate))
            else -> error("unsupported coordinate conversion")
        }
    }

    private fun wgs84ToGcj02(input: MapCoordinate): MapCoordinate {
        // Outside mainland China no offset is applied; only the system changes.
        if (outsideMainlandChina(input.latitude, input.longitude)) {
            return input.copy(system = CoordinateSystem.GCJ02)
        }
        // gcjDelta returns degrees to add, latitude first, matching the destructuring order.
        val (deltaLatitude, deltaLongitude) = gcjDelta(input.latitude, input.longitude)
        return input.copy(
            latitude = input.latitude + deltaLatitude,
            longitude = input.longitude + deltaLongitude,
            system = CoordinateSystem.GCJ02
        )
    }

    private fun gcj02ToWgs84(input: MapCoordinate): MapCoordinate {
        if (outsideMainlandChina(input.latitude, input.longitude)) {
            return input.copy(system = CoordinateSystem.WGS84)
        }
        var latitude = input.latitude
        var longitude = input.longitude
        // Each pass sends the current WGS84 guess forward and subtracts how far its GCJ02 image
        // misses the input. For example, if the candidate lands 0.003 degrees north of input,
        // latitude drops by 0.003. There are always exactly three passes, with no convergence
        // test.
        repeat(3) {
            val candidate = wgs84ToGcj02(
                input.copy(latitude = latitude, longitude = longitude, system = CoordinateSystem.WGS84)
            )
            latitude -= candidate.latitude - input.latitude
            longitude -= candidate.longitude - input.longitude
        }
        return input.copy(
            latitude = latitude,
            longitude = longitude,
            system = CoordinateSystem.WGS84
        )
    }

    /**
     * Treats longitude as x and latitude as y and converts them to polar form. It nudges the
     * radius by a sine of latitude and the angle by a cosine of longitude, then adds fixed shifts
     * of 0.006 to latitude and 0.0065 to longitude.
     */
    private fun gcj02ToBd09(input: MapCoordinate): MapCoordinate {
        val x = input.longitude
        val y = input.latitude
        val z = sqrt(x * x + y * y) + 0.000_02 * sin(y * X_PI)
        val theta = atan2(y, x) + 0.000_003 * cos(x * X_PI)
        return input.copy(
            latitude = z * sin(theta) + 0.006,
            longitude = z * cos(theta) + 0.006_5,
            system = CoordinateSystem.BD09
        )
    }

    /**
     * Removes the fixed shifts first, then subtracts the nudges. The nudges are evaluated on the
     * shifted BD09 values rather than the original GCJ02 ones, so a round trip is close but not
     * exact.
     */
    private fun bd09ToGcj02(input: MapCoordinate): MapCoordinate {
        val x = input.longitude - 0.006_5
        val y = input.latitude - 0.006
        val z = sqrt(x * x + y * y) - 0.000_02 * sin(y * X_PI)
        val theta = atan2(y, x) - 0.000_003 * cos(x * X_PI)
        return input.copy(
            latitude = z * sin(theta),
            longitude = z * cos(theta),
            system = CoordinateSystem.GCJ02
        )
    }

    /**
     * Evaluates both fields on offsets from longitude 105 and latitude 35. It then turns them into
     * degrees by dividing by the meridian radius of curvature for latitude and by the parallel
     * radius for longitude.
     */
    private fun gcjDelta(latitude: Double, longitude: Double): Pair<Double, Double> {
        val transformedLongitudeInput = longitude - 105.0
        val transformedLatitudeInput = latitude - 35.0
        // Both transforms take the longitude offset first and the latitude offset second.
        var transformedLatitude = transformLatitude(transformedLongitudeInput, transformedLatitudeInput)
        val transformedLongitude = transformLongitude(
            transformedLongitudeInput,
            transformedLatitudeInput
        )
        val radianLatitude = latitude / 180.0 * kotlin.math.PI
        // magic is 1 − EARTH_ECCENTRICITY·sin²(latitude): exactly 1 at the equator, and slightly
        // smaller toward the poles.
        val magic = sin(radianLatitude).let { sinLatitude ->
            1 - EARTH_ECCENTRICITY * sinLatitude * sinLatitude
        }
        val squareRootMagic = sqrt(magic)
        transformedLatitude =
            (transformedLatitude * 180.0) /
                ((EARTH_RADIUS * (1 - EARTH_ECCENTRICITY)) /
                    (magic * squareRootMagic) * kotlin.math.PI)
        // Dividing by cos(latitude) enlarges the longitude delta at higher latitudes. The box
        // keeps latitude below about 56 degrees, so the cosine stays far from zero.
        val adjustedLongitude =
            (transformedLongitude * 180.0) /
                (
                    EARTH_RADIUS / squareRootMagic *
                        cos(radianLatitude) * kotlin.math.PI
                    )
        return transformedLatitude to adjustedLongitude
    }

    /**
     * sqrt(abs(x)) keeps the root defined for points west of longitude 105, where x is negative.
     */
    private fun transformLatitude(x: Double, y: Double): Double =
        -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y +
            0.2 * sqrt(abs(x)) +
            (20.0 * sin(6.0 * x * kotlin.math.PI) + 20.0 * sin(2.0 * x * kotlin.math.PI)) *
            2.0 / 3.0 +
            (
                20.0 * sin(y * kotlin.math.PI) +
                    40.0 * sin(y / 3.0 * kotlin.math.PI)
                ) * 2.0 / 3.0 +
            (
                160.0 * sin(y / 12.0 * kotlin.math.PI) +
                    320.0 * sin(y * kotlin.math.PI / 30.0)
                ) * 2.0 / 3.0

    /**
     * Same shape as transformLatitude, but every sine series here reads only x; y appears only in
     * the linear and cross terms.
     */
    private fun transformLongitude(x: Double, y: Double): Double =
        300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * sqrt(abs(x)) +
            (
                20.0 * sin(6.0 * x * kotlin.math.PI) +
                    20.0 * sin(2.0 * x * kotlin.math.PI)
                ) * 2.0 / 3.0 +
            (
                20.0 * sin(x * kotlin.math.PI) +
                    40.0 * sin(x / 3.0 * kotlin.math.PI)
                ) * 2.0 / 3.0 +
            (
                150.0 * sin(x / 12.0 * kotlin.math.PI) +
                    300.0 * sin(x / 30.0 * kotlin.math.PI)
                ) * 2.0 / 3.0

    /**
     * A plain rectangle test with inclusive bounds. One coordinate out of range is enough:
     * longitude 140 returns true whatever the latitude.
     */
    private fun outsideMainlandChina(latitude: Double, longitude: Double): Boolean =
        longitude !in 72.004..137.8347 || latitude !in 0.8293..55.8271
}
