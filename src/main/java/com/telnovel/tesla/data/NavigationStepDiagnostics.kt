/*
 * Turns navigation state into flat key-value maps for diagnostics. A single maneuver snapshot
 * becomes an ordered field map. A route candidate is written to a diagnostic sink as one summary
 * record, then one record per step, then one per planned maneuver. Every route record of one call
 * carries the same phase, route id and generation, so the records can be grouped. Exceptions while
 * building or recording are caught by runCatching and never reach the caller.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.DrivingRouteCandidate
import com.telnovel.tesla.model.DrivingRouteStep
import com.telnovel.tesla.model.ManeuverSnapshot
import com.telnovel.tesla.model.RouteManeuver

/**
 * A null maneuver still yields every key. In that case available is false, the fields are null and
 * has_icon_file is false, because isNullOrBlank is true for null. linkedMapOf keeps the keys in
 * insertion order.
 */
fun navigationManeuverDiagnosticFields(maneuver: ManeuverSnapshot?): Map<String, Any?> =
    linkedMapOf(
        "available" to (maneuver != null),
        "type" to maneuver?.type,
        "remaining_m" to maneuver?.remainingMeters,
        "instruction" to maneuver?.instruction,
        "road_name" to maneuver?.roadName,
        "step_index" to maneuver?.stepIndex,
        "icon_name" to maneuver?.iconName,
        "source" to maneuver?.source,
        "has_icon_file" to !maneuver?.preferredIconFilePath.isNullOrBlank()
    )

fun NavigationDiagnosticSink.emitRouteSteps(
    phase: String,
    route: DrivingRouteCandidate,
    generation: Long? = null
) {
    // If an exception is thrown part way, for example by recordDetails, the remaining records are
    // skipped. Records already sent stay recorded.
    runCatching {
        // When generation is left at its default, it is still recorded as a null value rather than
        // omitted.
        val base = mapOf<String, Any?>(
            "phase" to phase,
            "route_id" to route.id,
            "generation" to generation
        )
        recordDetails(
            "route_steps",
            base + mapOf(
                "step_count" to route.steps.size,
                "maneuver_count" to route.maneuverPlan.size,
                "distance_m" to route.distanceMeters,
                "duration_s" to route.durationSeconds,
                "point_count" to route.points.size,
                "provider" to route.provider
            )
        )
        // Steps are emitted in list order. step_index comes from the step itself, not from its
        // position in the list.
        route.steps.forEach { step ->
            recordDetails(
                "route_step",
                base + linkedMapOf(
                    "step_index" to step.index,
                    "instruction" to step.instruction,
                    "hud_text" to step.hudText,
                    "road" to step.road,
                    "distance_m" to step.distanceMeters,
                    "duration_s" to step.durationSeconds,
                    "action" to step.action,
                    "assistant_action" to step.assistantAction,
                    "maneuver_type" to step.maneuverType,
                    "icon_name" to step.iconName,
                    "source" to step.source,
                    "osm_node_id" to step.osmNodeId,
                    "point_count" to step.points.size
                )
            )
        }
        // A route with three steps and two maneuvers therefore produces six records: one summary,
        // three route_step and two route_maneuver.
        route.maneuverPlan.forEach { maneuver ->
            recordDetails(
                "route_maneuver",
                base + mapOf(
                    "raw_step_index" to maneuver.index,
                    "route_distance_m" to maneuver.routeMeters,
                    "type" to maneuver.type,
                    "road" to maneuver.road,
                    "icon_name" to maneuver.iconName,
                    "source" to maneuver.source
                )
            )
        }
    }
}
