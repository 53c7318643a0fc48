/*
 * Holds one candidate driving route as immutable data: distance and duration totals, optional toll
 * and signal counts, geometry and its steps.
 */
package com.telnovel.tesla.model

/**
 * Lists default to empty and coordinates to GCJ02, so callers can leave them out.
 */
data class DrivingRouteCandidate(
    val id: String,
    val distanceMeters: Double,
    val durationSeconds: Double,
    val tollYuan: Double?,
    val trafficLights: Int?,
    val encodedPolyline: String?,
    val strategy: String? = null,
    val tollDistanceMeters: Double? = null,
    val restriction: String? = null,
    val coordinateSystem: CoordinateSystem = CoordinateSystem.GCJ02,
    val points: List<MapCoordinate> = emptyList(),
    val steps: List<DrivingRouteStep> = emptyList(),
    val provider: String? = null,
    val providerConfigVersion: String? = null,
    val cacheStatus: String? = null,
    val maneuverPlan: List<RouteManeuver> = emptyList(),
    val roadConditions: List<Int> = emptyList()
)
