// Stand-in for the Baidu map SDK's geographic model: points, bounds and Web-Mercator conversion.
package com.baidu.mapapi.model

import com.baidu.platform.comapi.basestruct.GeoPoint
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.tan

data class LatLng(val latitude: Double, val longitude: Double)

class LatLngBounds(val southwest: LatLng, val northeast: LatLng) {
    val center get() = LatLng((southwest.latitude + northeast.latitude) / 2, (southwest.longitude + northeast.longitude) / 2)
    class Builder {
        private val points = ArrayList<LatLng>()
        fun include(point: LatLng) = apply { points.add(point) }
        fun include(list: List<LatLng>) = apply { points.addAll(list) }
        fun build(): LatLngBounds {
            require(points.isNotEmpty()) { "no points" }
            return LatLngBounds(LatLng(points.minOf { it.latitude }, points.minOf { it.longitude }),
                LatLng(points.maxOf { it.latitude }, points.maxOf { it.longitude }))
        }
    }
}

/** Spherical Mercator metres: latitude is northing, longitude is easting. */
object CoordUtil {
    private const val R = 6_378_137.0
    /**
     * This uses the standard spherical formula, while the SDK's own ll2mc gives Baidu's Mercator
     * coordinates, whose values differ from these.
     */
    @JvmStatic fun ll2mc(p: LatLng) = GeoPoint(R * ln(tan(PI / 4 + Math.toRadians(p.latitude) / 2)), R * Math.toRadians(p.longitude))
    @JvmStatic fun mc2ll(p: GeoPoint) = LatLng(Math.toDegrees(2 * atan(exp(p.latitude / R)) - PI / 2), Math.toDegrees(p.longitude / R))
}
