/*
 * Converts a device location fix into Baidu navigation location data and hands it to the SDK map
 * manager, dropping unusable fixes.
 */
package com.telnovel.tesla.app

import com.baidu.navisdk.adapter.BaiduNaviManagerFactory
import com.baidu.navisdk.adapter.struct.BNLocationData
import com.telnovel.tesla.model.CoordinateSystem
import com.telnovel.tesla.model.CoordinateTransforms
import com.telnovel.tesla.model.DeviceLocationFix

internal fun submitBaiduNavigationLocation(fix: DeviceLocationFix) {
    // A NaN, infinite or negative accuracy rejects the whole fix, so the SDK gets no update.
    if (!fix.coordinate.isValid || !fix.horizontalAccuracyMeters.isFinite() ||
        fix.horizontalAccuracyMeters < 0.0
    ) return
    val baiduCoordinate = CoordinateTransforms.convert(fix.coordinate, CoordinateSystem.WGS84)
    val located = BNLocationData.Builder()
        .latitude(baiduCoordinate.latitude)
        .longitude(baiduCoordinate.longitude)
        .accuracy(fix.horizontalAccuracyMeters.toFloat())
        .time(fix.capturedAt.toEpochMilli())
        .apply {
            // Optional fields are set only when present and finite; altitude is truncated, so 12.9
            // becomes 12.
            fix.altitudeMeters?.takeIf(Double::isFinite)?.let { altitude(it.toInt()) }
            fix.speedMetersPerSecond?.takeIf { it.isFinite() && it >= 0.0 }
                ?.let { speed(it.toFloat()) }
            // A heading outside 0..360 is left unset rather than wrapped.
            fix.headingDegrees?.takeIf { it.isFinite() && it in 0.0..360.0 }
                ?.let { direction(it.toFloat()) }
        }
        .build()
    BaiduNaviManagerFactory.getMapManager().setMyLocationData(located)
}
