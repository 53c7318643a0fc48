/*
 * Recomputes how much of a route remains by snapping the current position onto the base route
 * polyline and passing the remaining distance to dashboardRouteTrafficWithRemaining. Projection
 * works in a plane of longitude and Mercator-projected latitude, both in degrees. When the
 * position lies near several stretches of the route within a small tolerance, the progress already
 * shown in the current display breaks the tie, so a looping route does not jump backwards or
 * ahead. Any malformed input returns the current display unchanged.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.data.dashboardRouteTrafficWithRemaining
import com.telnovel.tesla.model.MapCoordinate
import com.telnovel.tesla.model.RouteTrafficGeometry
import com.telnovel.tesla.model.RouteTrafficSnapshot
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.ln
import kotlin.math.tan

internal fun baiduRouteTrafficAlignedToPosition(
    base: RouteTrafficSnapshot?,
    currentDisplay: RouteTrafficSnapshot?,
    position: MapCoordinate?,
): RouteTrafficSnapshot? {
    // The base must have one cumulative distance per point and one condition per segment, with
    // every point valid and in the position's coordinate system; otherwise the projection would
    // mix incompatible data.
    if (
        base == null ||
        position == null ||
        !position.isValid ||
        base.points.size < 2 ||
        base.distances.size != base.points.size ||
        base.conditions.size != base.points.size - 1 ||
        base.points.any { !it.isValid || it.system != position.system }
    ) {
        return currentDisplay
    }
    // The last cumulative distance is the route length; a zero, negative or non-finite total
    // cannot yield a remaining distance.
    val totalMeters = base.distances.last().takeIf { it.isFinite() && it > 0.0 } ?: return currentDisplay
    val expectedProgress = baiduRouteProgressAtPosition(
        route = base,
        position = position,
        expectedProgress = baiduDrivenBoundary(currentDisplay),
    ) ?: return currentDisplay
    // Example: a total of 1000 m and progress of 250 m give 750 m remaining; the clamp keeps the
    // value inside 0..total.
    return dashboardRouteTrafficWithRemaining(
        traffic = base,
        remainingMeters = (totalMeters - expectedProgress).coerceIn(0.0, totalMeters),
    ) ?: currentDisplay
}

/**
 * Returns the cumulative route distance of the best projection of the position, or null when no
 * segment has positive length and increasing distance.
 */
private fun baiduRouteProgressAtPosition(
    route: RouteTrafficSnapshot,
    position: MapCoordinate,
    expectedProgress: Double?,
): Double? {
    val positionX = position.longitude
    val positionY = mercatorY(position.latitude)
    val projections = buildList {
        for (index in 1 until route.points.size) {
            val startMeters = route.distances[index - 1]
            val endMeters = route.distances[index]
            // Segments whose cumulative distance does not increase are skipped, since they cannot
            // map a ratio to route meters.
            if (!startMeters.isFinite() || !endMeters.isFinite() || endMeters <= startMeters) continue
            val start = route.points[index - 1]
            val end = route.points[index]
            val startY = mercatorY(start.latitude)
            val endY = mercatorY(end.latitude)
            val deltaX = end.longitude - start.longitude
            val deltaY = endY - startY
            val lengthSquared = deltaX * deltaX + deltaY * deltaY
            if (lengthSquared <= 0.0 || !lengthSquared.isFinite()) continue
            // Dot-product projection onto the segment, clamped so that positions past either end
            // snap to that endpoint.
            val ratio = ((positionX - start.longitude) * deltaX + (positionY - startY) * deltaY)
                .div(lengthSquared)
                .coerceIn(0.0, 1.0)
            val projected = RouteTrafficGeometry.interpolate(start, end, ratio)
            // Route meters are interpolated linearly between the segment's start and end distances
            // with the same ratio, e.g. ratio 0.4 on 100..300 gives 180.
            add(
                RoutePositionProjection(
                    distanceFromPosition = RouteTrafficGeometry.distance(position, projected),
                    routeMeters = startMeters + (endMeters - startMeters) * ratio,
                ),
            )
        }
    }
    if (projections.isEmpty()) return null
    val nearestDistance = projections.minOf { it.distanceFromPosition }
    // Keeps every projection within 3 m of the nearest, e.g. a nearest distance of 10 admits
    // candidates up to 13, so overlapping or returning stretches stay in play.
    val nearby = projections.filter { projection ->
        projection.distanceFromPosition <= nearestDistance + RoutePositionToleranceMeters
    }
    if (expectedProgress == null || !expectedProgress.isFinite()) {
        return nearby.minByOrNull { it.distanceFromPosition }?.routeMeters
    }
    // The candidate closest in route distance to the displayed boundary wins: with candidates at
    // 500 and 2000 and an expected 480, 500 is chosen.
    return nearby.minByOrNull { abs(it.routeMeters - expectedProgress) }?.routeMeters
}

/**
 * Returns the cumulative distance at the end of the leading run of condition-5 segments, 0.0 if
 * the first segment is not 5, or null for a malformed display. Example: conditions [5, 5, 2] with
 * distances [0, 100, 250, 400] give 250.
 */
private fun baiduDrivenBoundary(display: RouteTrafficSnapshot?): Double? {
    if (display == null || display.points.size < 2 ||
        display.distances.size != display.points.size ||
        display.conditions.size != display.points.size - 1
    ) {
        return null
    }
    var boundary = 0.0
    // Walks the leading segments whose condition is 5 (already driven).
    for (index in display.conditions.indices) {
        if (display.conditions[index] != 5) break
        boundary = display.distances[index + 1]
    }
    return boundary
}

/**
 * Converts latitude in degrees to Mercator Y, also in degrees, so it shares units with longitude;
 * the value grows without bound toward the poles.
 */
private fun mercatorY(latitude: Double): Double {
    val radians = latitude * PI / 180.0
    return ln(tan(PI / 4.0 + radians / 2.0)) * 180.0 / PI
}

private const val RoutePositionToleranceMeters = 3.0
