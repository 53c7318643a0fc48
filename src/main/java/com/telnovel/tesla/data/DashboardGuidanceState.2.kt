package com.telnovel.tesla.data

import com.telnovel.tesla.model.DrivingRouteStep
import com.telnovel.tesla.model.ManeuverSnapshot
import com.telnovel.tesla.model.RouteManeuver
import kotlin.math.abs
import kotlin.math.max

/**
 * Merges detailed steps into the plan by running distance. A step with a missing, negative or
 * non-finite distance abandons the whole merge and returns the original plan.
 */
internal fun detailPlanWithSteps(
    original: List<RouteManeuver>,
    steps: List<DrivingRouteStep>,
): List<RouteManeuver> {
    val remaining = original.toMutableList()
    var routeMeters = 0.0
    for (step in steps) {
        val distance = step.distanceMeters?.takeIf { it.isFinite() && it >= 0.0 } ?: return original
        routeMeters += distance
        // A step matches the first unused maneuver within 1 m of the running total. For example,
        // steps of 120 m and 80 m match maneuvers at 120 m and 200 m. Removing the match stops a
        // later step from claiming it again.
        val index = remaining.indexOfFirst { abs(it.routeMeters - routeMeters) <= 1.0 }
        val existing = if (index >= 0) remaining.removeAt(index) else null
        val supplement = if (step.source == "osm_overpass") {
            RouteManeuver(
                type = step.maneuverType ?: "unknown",
                index = step.index,
                routeMeters = routeMeters,
                road = step.road ?: "内部路",
                source = "osm_overpass",
            )
        } else {
            null
        }
        // A step that matches nothing and is not from osm_overpass is dropped.
        val source = existing ?: supplement ?: continue
        val names = source
            .copy(
                road = if (step.source == "osm_overpass") {
                    step.road ?: "内部路"
                } else {
                    source.road
                },
                iconName = step.iconName ?: source.iconName,
            )
        remaining += names
    }
    // Merged entries are appended at the end, so this sort restores route order.
    return remaining.sortedBy { maneuver -> maneuver.routeMeters }
}

internal fun detailDashboardManeuver(
    plan: List<RouteManeuver>,
    progressMeters: Double?,
): ManeuverSnapshot? {
    // Returns the first actionable maneuver more than 2 m ahead, so the plan must be ordered by
    // routeMeters.
    val progress = progressMeters?.takeIf { it.isFinite() && it >= 0.0 } ?: return null
    val current = plan.firstOrNull { maneuver ->
        maneuver.routeMeters.isFinite() &&
            maneuver.routeMeters > progress + 2.0 &&
            actionableRouteManeuver(maneuver.type)
    } ?: return null
    return ManeuverSnapshot(
        type = current.type,
        remainingMeters = current.routeMeters - progress,
        instruction = current.road,
        roadName = current.road,
        stepIndex = current.index,
        iconName = current.iconName,
        source = current.source,
    )
}

internal fun straightDashboardManeuver(type: String?): Boolean =
    type == "straight" || type == "continue"

internal fun liveDashboardSegmentEnd(
    live: ManeuverSnapshot?,
    progressMeters: Double?,
): Double? {
    // Only straight or continue instructions define a segment. Its end is in absolute route
    // meters: progress 300 plus remaining 450 gives 750.
    if (live == null || !straightDashboardManeuver(live.type)) return null
    if (!live.remainingMeters.isFinite() || live.remainingMeters < 0.0) return null
    val progress = progressMeters?.takeIf { it.isFinite() && it >= 0.0 } ?: return null
    return progress + live.remainingMeters
}

internal fun updatedDashboardSegmentEnd(
    live: ManeuverSnapshot?,
    currentLive: ManeuverSnapshot?,
    currentSegmentEndMeters: Double?,
    progressMeters: Double?,
): Double? {
    // Keeps the stored end while the live instruction is unchanged and progress has not passed
    // that end by more than 20 m. Otherwise the end is recomputed from current progress.
    if (
        live != null &&
        straightDashboardManeuver(live.type) &&
        live.remainingMeters.isFinite() &&
        live.remainingMeters >= 0.0 &&
        currentLive != null &&
        currentLive.type == live.type &&
        currentLive.remainingMeters == live.remainingMeters &&
        currentSegmentEndMeters?.isFinite() == true &&
        currentSegmentEndMeters >= 0.0 &&
        (progressMeters == null || progressMeters <= currentSegmentEndMeters + 20.0)
    ) {
        return currentSegmentEndMeters
    }
    return liveDashboardSegmentEnd(live, progressMeters)
}

internal fun detailDashboardManeuverAfterSegment(
    plan: List<RouteManeuver>,
    progressMeters: Double?,
    segmentEndMeters: Double?,
): ManeuverSnapshot? {
    val progress = progressMeters?.takeIf { it.isFinite() && it >= 0.0 } ?: return null
    val segmentEnd = segmentEndMeters?.takeIf { it.isFinite() && it >= 0.0 } ?: return null
    val destination = plan.lastOrNull { it.type == "destination" }
    // The segment end is capped at the destination when it lies beyond it.
    val destinationMeters = destination?.routeMeters
        ?.takeIf { it.isFinite() && it >= 0.0 && segmentEnd > it }
        ?: segmentEnd
    // Accepts maneuvers from 20 m before the segment end and up to 20 m behind the car. Remaining
    // distance clamps to 0 for a maneuver already passed.
    val current = plan.firstOrNull { maneuver ->
        maneuver.routeMeters.isFinite() &&
            maneuver.routeMeters >= destinationMeters - 20.0 &&
            maneuver.routeMeters >= progress - 20.0 &&
            actionableRouteManeuver(maneuver.type)
    } ?: return null
    return ManeuverSnapshot(
        type = current.type,
        remainingMeters = max(0.0, current.routeMeters - progress),
        instruction = current.road,
        roadName = current.road,
        stepIndex = current.index,
        iconName = current.iconName,
        source = current.source,
    )
}

internal fun resolvedDashboardManeuver(
    live: ManeuverSnapshot?,
    plan: List<RouteManeuver>,
    progressMeters: Double?,
    topStraightEndMeters: Double? = null,
): ManeuverSnapshot? {
    // An actionable live instruction wins, and a straight one defers to the plan maneuver at its
    // segment end. Invalid or other live instructions fall back to the plan.
    if (live != null && live.remainingMeters.isFinite() && live.remainingMeters >= 0.0) {
        if (actionableRouteManeuver(live.type)) return live
        if (straightDashboardManeuver(live.type)) {
            return detailDashboardManeuverAfterSegment(
                plan = plan,
                progressMeters = progressMeters,
                segmentEndMeters = topStraightEndMeters
                    ?: liveDashboardSegmentEnd(live, progressMeters),
            )
        }
    }
    return detailDashboardManeuver(plan, progressMeters)
}

/**
 * Remaining may exceed the total by up to 20 m. A null or non-positive total is invalid.
 */
internal fun validDashboardProgress(
    totalMeters: Double?,
    remainingMeters: Double,
): Boolean = totalMeters?.let { total ->
    total.isFinite() && total > 0.0 &&
        remainingMeters.isFinite() &&
        remainingMeters >= 0.0 &&
        remainingMeters <= total + 20.0
} == true

/**
 * Completed distance never decreases. With a total of 1000, remaining 400 gives 600, and a later
 * reading of remaining 450 still gives 600. An invalid reading keeps the previous value, and the
 * valid check guarantees a non-null total.
 */
internal fun monotonicDashboardProgress(
    totalMeters: Double?,
    remainingMeters: Double,
    previousCompletedMeters: Double?,
): Double? {
    if (!validDashboardProgress(totalMeters, remainingMeters)) return previousCompletedMeters
    return max(
        previousCompletedMeters ?: 0.0,
        max(0.0, requireNotNull(totalMeters) - remainingMeters),
    )
}
