/*
 * Groups route planning settings into one immutable value, and every field has a default, so
 * callers pass only what they override.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.MapCoordinate

/**
 * Visible only inside its module; defaults include a 50.0-meter match tolerance, segment index 1
 * and no previous location.
 */
internal data class DashboardRoutePlanningOptions(
  val mode: DashboardRoutePlanningMode = DashboardRoutePlanningMode.LIVE,
  val vehicleReferenceRequired: Boolean = true,
  val segmentedNavigationEnabled: Boolean = false,
  val routeMatchToleranceMeters: Double = 50.0,
  val speedMetersPerSecond: Double = 0.0,
  val segmentIndex: Int = 1,
  val previousLocation: MapCoordinate? = null,
  val currentLocationFresh: Boolean = false,
  val startsWithoutFreshGps: Boolean = false,
  val phoneOffRoute: DashboardPhoneOffRouteOptions = DashboardPhoneOffRouteOptions()
)
