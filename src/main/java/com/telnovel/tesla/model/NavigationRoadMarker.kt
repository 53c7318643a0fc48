/*
 * Immutable value holding a road marker's kind, coordinate and an optional speed limit that
 * defaults to null.
 */
package com.telnovel.tesla.model

data class NavigationRoadMarker(
    val kind: NavigationRoadMarkerKind,
    val coordinate: MapCoordinate,
    val speedLimitKilometersPerHour: Int? = null,
)
