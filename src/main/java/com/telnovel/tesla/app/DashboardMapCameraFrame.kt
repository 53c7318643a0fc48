/*
 * One map camera frame: target, screen anchor, zoom, route width, and whether another frame is
 * needed.
 */
package com.telnovel.tesla.app

import android.graphics.Point
import com.baidu.mapapi.model.LatLng

data class DashboardMapCameraFrame(
    val coordinate: LatLng,
    val anchor: Point,
    val zoom: Double,
    val routeWidthPixels: Float,
    val needsNextFrame: Boolean,
)
