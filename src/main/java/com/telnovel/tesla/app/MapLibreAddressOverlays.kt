package com.telnovel.tesla.app

import com.telnovel.tesla.model.MapCoordinate

internal data class MapLibreAddressOverlays(
    val destination: MapCoordinate?,
    val user: MapCoordinate?,
    val routes: Map<String, List<MapCoordinate>>,
    val selectedRouteId: String?,
    val parking: List<MapLibreParkingMarker>,
) {
    /**
     * A null or unknown selectedRouteId yields an empty list.
     */
    val selectedRoute: List<MapCoordinate>
        get() = routes[selectedRouteId].orEmpty()
}
