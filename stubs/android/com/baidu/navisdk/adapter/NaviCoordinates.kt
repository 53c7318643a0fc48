// Stand-in for the Baidu navigation SDK's location conversion: external WGS84 fixes into GCJ02 and BD09 (the published offset formulas).
package com.baidu.navisdk.adapter

import com.baidu.mapapi.model.LatLng
import kotlin.math.*

internal object NaviCoordinates {
    private const val A = 6378245.0
    private const val EE = 0.00669342162296594323

    fun wgs84ToGcj02(lat: Double, lng: Double): LatLng {
        if (lng !in 72.004..137.8347 || lat !in 0.8293..55.8271) return LatLng(lat, lng)
        val x = lng - 105.0; val y = lat - 35.0
        var dLat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * sqrt(abs(x)) +
            (20.0 * sin(6.0 * x * PI) + 20.0 * sin(2.0 * x * PI)) * 2.0 / 3.0 +
            (20.0 * sin(y * PI) + 40.0 * sin(y / 3.0 * PI)) * 2.0 / 3.0 + (160.0 * sin(y / 12.0 * PI) + 320 * sin(y * PI / 30.0)) * 2.0 / 3.0
        var dLng = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * sqrt(abs(x)) +
            (20.0 * sin(6.0 * x * PI) + 20.0 * sin(2.0 * x * PI)) * 2.0 / 3.0 +
            (20.0 * sin(x * PI) + 40.0 * sin(x / 3.0 * PI)) * 2.0 / 3.0 + (150.0 * sin(x / 12.0 * PI) + 300.0 * sin(x / 30.0 * PI)) * 2.0 / 3.0
        val radLat = lat / 180.0 * PI
        val magic = 1 - EE * sin(radLat) * sin(radLat)
        dLat = dLat * 180.0 / (A * (1 - EE) / (magic * sqrt(magic)) * PI)
        dLng = dLng * 180.0 / (A / sqrt(magic) * cos(radLat) * PI)
        return LatLng(lat + dLat, lng + dLng)
    }

    fun gcj02ToBd09(p: LatLng): LatLng {
        val z = sqrt(p.longitude * p.longitude + p.latitude * p.latitude) + 0.00002 * sin(p.latitude * PI * 3000.0 / 180.0)
        val t = atan2(p.latitude, p.longitude) + 0.000003 * cos(p.longitude * PI * 3000.0 / 180.0)
        return LatLng(z * sin(t) + 0.006, z * cos(t) + 0.0065)
    }
}
