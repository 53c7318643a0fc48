/*
 * Immutable record of a selected driving route plus the metadata describing how and from where it
 * was chosen.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.DrivingRouteCandidate
import com.telnovel.tesla.model.MapCoordinate

/**
 * Defaults describe one final segment at index 0, chosen by "threshold_match", starting from
 * "current_gps", with no end progress, no planning location and recovery version 0.
 */
data class MatchedDashboardRoute(
    val route: DrivingRouteCandidate,
    val waypointCount: Int,
    val attempts: Int,
    val selectionMode: String = "threshold_match",
    val segmentIndex: Int = 0,
    val segmentIsFinal: Boolean = true,
    val segmentEndProgressMeters: Double? = null,
    val originSource: String = "current_gps",
    val planningLocation: MapCoordinate? = null,
    val gpsRecoveryVersion: Long = 0,
)
