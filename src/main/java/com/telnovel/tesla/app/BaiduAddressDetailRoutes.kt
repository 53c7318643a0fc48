/*
 * Holds route point lists by id plus the chosen id, from which the selected points and each
 * route's style follow.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.MapCoordinate

internal data class BaiduAddressDetailRoutes(
    val geometry: Map<String, List<MapCoordinate>>,
    val selectedRouteId: String?,
) {
    val selectedPoints: List<MapCoordinate>
        get() = selectedRouteId?.let(geometry::get).orEmpty()

    fun styleForRoute(id: String) = if (id == selectedRouteId) {
        BaiduAddressDetailRouteStyle.SELECTED
    } else {
        BaiduAddressDetailRouteStyle.ALTERNATE
    }
}
