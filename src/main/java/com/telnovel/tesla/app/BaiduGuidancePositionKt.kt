@file:JvmName("BaiduGuidancePositionKt")

package com.telnovel.tesla.app

import com.baidu.navisdk.adapter.struct.BNRouteLocInfo
import com.telnovel.tesla.model.CoordinateSystem
import com.telnovel.tesla.model.MapCoordinate

/**
 * Returns the first visible on-route location with a valid coordinate, with its heading
 * normalized to [0, 360) or null when the heading is not finite.
 */
fun baiduGuidancePosition(locations: List<BNRouteLocInfo>): BaiduGuidancePosition? =
    locations.asSequence()
        .filter { it.isOnRoute && !it.isHideRoute }
        .mapNotNull { location ->
            val position = location.pos ?: return@mapNotNull null
            // Position y is latitude and x is longitude, taken as GCJ02.
            val coordinate = MapCoordinate(position.y, position.x, CoordinateSystem.GCJ02)
            val rawHeading = location.angle.toDouble()
            // An invalid coordinate skips to the next location instead of ending the search.
            if (!coordinate.isValid) return@mapNotNull null
            // Heading -90 gives 270 and 450 gives 90.
            BaiduGuidancePosition(
                coordinate = coordinate,
                headingDegrees = if (rawHeading.isFinite()) (rawHeading % 360.0 + 360.0) % 360.0 else null,
            )
        }
        .firstOrNull()
