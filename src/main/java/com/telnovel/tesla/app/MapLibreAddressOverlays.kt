/*
 * Immutable values for the MapLibre address map: the destination, user and parking points, the
 * candidate routes keyed by id, a camera viewport with edge offsets, and a tile address.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.AddressPlace
import com.telnovel.tesla.model.MapCoordinate
import org.maplibre.android.geometry.LatLng

internal data class MapLibreAddressOverlays(
    val destination: MapCoordinate?,
    val user: MapCoordinate?,
    val routes: Map<String, List<MapCoordinate>>,
    val selectedRouteId: String?,
    val parking: List<MapLibreParkingMarker>,
) {
    /**
     * This is empty when selectedRouteId is null or is not a key in routes.
     */
    val selectedRoute: List<MapCoordinate>
        get() = routes[selectedRouteId].orEmpty()
}

internal data class MapLibreParkingMarker(val place: AddressPlace, val point: MapCoordinate)

internal data class MapLibreAddressViewport(
    val center: LatLng,
    val zoom: Double,
    val left: Float,
    val top: Float,
    val bottom: Float,
)

internal data class MapLibreTile(val x: Int, val y: Int, val z: Int, val wrap: Int, val overscaledZ: Int)
