/*
 * Defines the closed set of navigation guidance updates that a dashboard consumer can receive,
 * each subtype carrying one kind of data such as position, remaining distance, speed limits,
 * maneuvers, lanes or traffic. Because the interface is sealed, a `when` over these events can be
 * checked for exhaustiveness by the compiler.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.LaneGuidanceSnapshot
import com.telnovel.tesla.model.ManeuverSnapshot
import com.telnovel.tesla.model.MapCoordinate
import com.telnovel.tesla.model.NavigationRoadMarker
import com.telnovel.tesla.model.NavigationRoadMarkerKind
import com.telnovel.tesla.model.RouteTrafficItem
import java.time.Instant

sealed interface DashboardGuidanceEvent {
    data object Started : DashboardGuidanceEvent
    data class Position(val coordinate: MapCoordinate, val capturedAt: Instant) : DashboardGuidanceEvent
    data class Heading(val degrees: Double, val capturedAt: Instant) : DashboardGuidanceEvent
    /**
     * Only meters is required; seconds and capturedAt default to null, so a Remaining event may
     * carry distance alone.
     */
    data class Remaining(val meters: Double, val seconds: Double? = null, val capturedAt: Instant? = null) : DashboardGuidanceEvent
    /**
     * The limit is nullable, so a SpeedLimit event can arrive with no limit value.
     */
    data class SpeedLimit(val kilometersPerHour: Int?, val capturedAt: Instant) : DashboardGuidanceEvent
    data class IntervalSpeed(
        val kilometersPerHour: Int,
        val averageKilometersPerHour: Int?,
        val remainingMeters: Int,
        val capturedAt: Instant,
    ) : DashboardGuidanceEvent

    /**
     * Carries no data, unlike IntervalSpeed above.
     */
    data object IntervalSpeedHidden : DashboardGuidanceEvent
    data class RoadName(val name: String?) : DashboardGuidanceEvent
    data class RoadContext(val matched: Boolean) : DashboardGuidanceEvent
    data class Junction(val filePath: String?) : DashboardGuidanceEvent
    /**
     * The snapshot is nullable, so a Maneuver event may carry no maneuver.
     */
    data class Maneuver(val value: ManeuverSnapshot?) : DashboardGuidanceEvent
    /**
     * The snapshot is nullable, so a Lanes event may carry no lane guidance.
     */
    data class Lanes(val value: LaneGuidanceSnapshot?) : DashboardGuidanceEvent
    data class Traffic(val items: List<RouteTrafficItem>) : DashboardGuidanceEvent
    /**
     * Each event carries one marker kind together with its list of markers.
     */
    data class RoadMarkers(val kind: NavigationRoadMarkerKind, val items: List<NavigationRoadMarker>) : DashboardGuidanceEvent
    data object Rerouting : DashboardGuidanceEvent
    data object Rerouted : DashboardGuidanceEvent
    data class Failed(val reason: String) : DashboardGuidanceEvent
    data class Ended(val arrived: Boolean) : DashboardGuidanceEvent
}
