/*
 * Immutable description of a route to plan between two coordinates.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.DeviceLocationFix
import com.telnovel.tesla.model.MapCoordinate

/**
 * Waypoints keep their list order, and the location fix may be omitted because it defaults to
 * null.
 */
data class DashboardRouteRequest(
  val origin: MapCoordinate,
  val destination: MapCoordinate,
  val waypoints: List<MapCoordinate>,
  val location: DeviceLocationFix? = null
)
