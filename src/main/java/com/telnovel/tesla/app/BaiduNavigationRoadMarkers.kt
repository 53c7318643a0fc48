/*
 * Converts the Baidu navigation SDK's camera records into camera road markers. Each coordinate is
 * tagged with the coordinate system the map SDK is currently set to.
 */
package com.telnovel.tesla.app

import com.baidu.mapapi.CoordType
import com.baidu.mapapi.SDKInitializer
import com.baidu.navisdk.adapter.struct.BNCameraInfo
import com.telnovel.tesla.model.CoordinateSystem
import com.telnovel.tesla.model.MapCoordinate
import com.telnovel.tesla.model.NavigationRoadMarker
import com.telnovel.tesla.model.NavigationRoadMarkerKind

fun baiduCameraMarkers(cameras: List<BNCameraInfo>): List<NavigationRoadMarker> {
    // Any coordinate type other than GCJ02 is labelled BD09.
    val system = if (SDKInitializer.getCoordType() == CoordType.GCJ02) {
        CoordinateSystem.GCJ02
    } else {
        CoordinateSystem.BD09
    }
    // Cameras without a position are dropped. A speed limit outside 1 to 300 km/h, such as 0,
    // becomes null.
    return cameras.mapNotNull { camera ->
        camera.latLng?.let { point ->
            NavigationRoadMarker(
                kind = NavigationRoadMarkerKind.CAMERA,
                coordinate = MapCoordinate(
                    latitude = point.latitude,
                    longitude = point.longitude,
                    system = system
                ),
                speedLimitKilometersPerHour = camera.speedLimit.takeIf { it in 1..300 }
            )
        }
    }
}
