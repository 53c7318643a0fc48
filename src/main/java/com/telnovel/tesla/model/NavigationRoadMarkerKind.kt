/*
 * Lists the two kinds a NavigationRoadMarker can carry.
 */
package com.telnovel.tesla.model

enum class NavigationRoadMarkerKind {
    CAMERA,
    TRAFFIC_LIGHT,
}
