/*
 * Holds the points of a gradient route line and the palette indices of its segments.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.MapCoordinate

internal data class BaiduRouteGradientGeometry(
    val points: List<MapCoordinate>,
    val colorIndices: List<Int>,
)
