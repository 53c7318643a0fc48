/*
 * Builds and reshapes route traffic snapshots, where distances are cumulative meters per point and
 * each condition covers one segment. A base is built from geometry scaled to the route length.
 * dashboardRouteTrafficUpdate recolors it from condition items by splitting segments at
 * boundaries, and dashboardRouteTrafficWithRemaining marks the driven part. Other helpers merge
 * raw spans into sections and match polyline sections to route segments.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.MapCoordinate
import com.telnovel.tesla.model.NavigationTrafficSection
import com.telnovel.tesla.model.RouteTrafficGeometry
import com.telnovel.tesla.model.RouteTrafficItem
import com.telnovel.tesla.model.RouteTrafficSnapshot
import kotlin.math.abs

/**
 * A boundary this close to a segment's start counts as at the start, and one this close to its end
 * does not split it, so no near-zero pieces appear.
 */
private const val TrafficBoundaryToleranceMeters = 0.000001

/** Merges adjacent spans with the same condition; malformed input yields no sections. */
internal fun dashboardNavigationTrafficSections(
    traffic: RouteTrafficSnapshot?
): List<NavigationTrafficSection> {
    // Span i runs from distances[i] to distances[i + 1].
    if (traffic == null ||
        traffic.distances.size < 2 ||
        traffic.distances.size != traffic.conditions.size + 1 ||
        traffic.distances.first().toDouble() != 0.0
    ) return emptyList()
    val sections = mutableListOf<NavigationTrafficSection>()
    traffic.conditions.forEachIndexed { index, rawCondition ->
        val condition = dashboardTrafficCondition(rawCondition)
        val start = traffic.distances[index].toDouble()
        val end = traffic.distances[index + 1].toDouble()
        // Zero-length spans are skipped, so merging of their neighbours continues.
        if (!end.isFinite() || end < start) return emptyList()
        if (end == start) return@forEachIndexed
        val last = sections.lastOrNull()
        // E.g. distances [0, 100, 250, 300] with conditions [2, 2, 3] give 0–250 as 2 and 250–300
        // as 3.
        if (last != null && last.condition == condition) {
            sections[sections.lastIndex] = last.copy(endMeters = end)
        } else {
            // Past 2048 distinct sections the whole result is dropped, not truncated.
            if (sections.size == 2048) return emptyList()
            sections += NavigationTrafficSection(start, end, condition)
        }
    }
    return sections
}

/**
 * Maps ordered traffic sections onto the route's segments. Sections that cannot
 * be matched in order leave the default condition.
 */
internal fun sdkRouteTrafficConditions(
    points: List<MapCoordinate>,
    sections: List<Pair<List<MapCoordinate>, Int>>
): List<Int> {
    if (points.size < 2) return emptyList()
    val segmentCount = points.size - 1
    val conditions = MutableList(segmentCount) { 0 }
    var nextIndex = 0
    // Each start is searched from the previous match's end, so sections sharing an endpoint chain;
    // an unmatched section leaves the search position unchanged.
    for ((sectionPoints, rawCondition) in sections) {
        if (sectionPoints.size < 2 || sectionPoints.any { !it.isValid }) continue
        val start = sectionPoints.first()
        val startIndex = indexOfSamePoint(points, start, nextIndex)
        if (startIndex < 0) continue
        val end = sectionPoints.last()
        val endIndex = indexOfSamePoint(points, end, startIndex + 1)
        if (endIndex < 0) continue
        val condition = dashboardTrafficCondition(rawCondition)
        // E.g. matches at 2 and 5 color segments 2, 3 and 4.
        for (segment in startIndex until endIndex) conditions[segment] = condition
        nextIndex = endIndex
    }
    return conditions.toList()
}

private fun indexOfSamePoint(
    points: List<MapCoordinate>,
    point: MapCoordinate,
    start: Int
): Int {
    for (index in start until points.size) {
        if (abs(points[index].latitude - point.latitude) < 0.0000001 &&
            abs(points[index].longitude - point.longitude) < 0.0000001
        ) return index
    }
    return -1
}

/** Builds a traffic base with distances scaled to the route length. Invalid input yields null. */
internal fun dashboardRouteTrafficBase(
    points: List<MapCoordinate>,
    conditions: List<Int>,
    routeMeters: Double
): RouteTrafficSnapshot? {
    if (points.size < 2 || points.any {
            !it.isValid || it.system != points.first().system
        }
    ) return null
    val distances = mutableListOf(0.0)
    for (index in 1 until points.size) {
        distances += distances.last() +
            RouteTrafficGeometry.distance(points[index - 1], points[index])
    }
    val actualMeters = distances.last()
    if (!actualMeters.isFinite() || actualMeters <= 0.0) return null
    // E.g. 1000 m of geometry with routeMeters 1200 gives scale 1.2, moving a point at 500 m to
    // 600 m.
    val scale = if (routeMeters.isFinite() && routeMeters > 0.0) {
        routeMeters / actualMeters
    } else {
        1.0
    }
    return RouteTrafficSnapshot(
        points = points.toList(),
        conditions = List(points.size - 1) {
            // Missing conditions become 0 and extras are ignored.
            dashboardTrafficCondition(conditions.getOrElse(it) { 0 })
        },
        distances = distances.map { it * scale }
    )
}

/**
 * Splits the base route at the boundaries of the condition items. An
 * out-of-order or invalid item discards all items.
 */
internal fun dashboardRouteTrafficUpdate(
    base: RouteTrafficSnapshot?,
    items: List<RouteTrafficItem>
): RouteTrafficSnapshot? {
    // Only the base's points and distances are read; its conditions are replaced by the items.
    if (base == null || base.points.size < 2 ||
        base.distances.size != base.points.size
    ) return null
    val routeMeters = base.distances.last()
    val coloredItems = mutableListOf<RouteTrafficItem>()
    var previous = 0.0
    var validItems = true
    // Each item is stored with the previous end as its start, so items ending at 30 and 100 become
    // boundaries at 0 and 30; boundaries at or past the route end are dropped.
    for (item in items) {
        val end = item.endMeters
        if (!end.isFinite() || end < 0.0 || end < previous) {
            coloredItems.clear()
            validItems = false
            break
        }
        if (end == previous) continue
        if (previous < routeMeters) {
            coloredItems += RouteTrafficItem(
                previous,
                dashboardTrafficCondition(item.condition)
            )
        }
        previous = end
    }
    // A trailing condition-0 boundary restores the default for the uncovered rest; an invalid list
    // leaves no boundaries, so every segment gets 0.
    if (validItems && previous > 0.0 && previous < routeMeters) {
        coloredItems += RouteTrafficItem(previous, 0)
    }
    val points = mutableListOf(base.points.first())
    val distances = mutableListOf(0.0)
    val conditions = mutableListOf<Int>()
    var currentCondition = 0
    var coloredIndex = 0
    for (index in 1 until base.points.size) {
        val segmentStart = base.distances[index - 1]
        val segmentEnd = base.distances[index]
        while (coloredIndex < coloredItems.size &&
            coloredItems[coloredIndex].endMeters <=
            segmentStart + TrafficBoundaryToleranceMeters
        ) {
            currentCondition = coloredItems[coloredIndex++].condition
        }
        // Zero-length base segments are dropped together with their end point.
        if (segmentEnd <= segmentStart) continue
        // E.g. base 0–100 with items ending at 30 (condition 2) and 100 (condition 3) splits at
        // 30, giving 0–30 as 2 and 30–100 as 3.
        while (coloredIndex < coloredItems.size &&
            coloredItems[coloredIndex].endMeters <
            segmentEnd - TrafficBoundaryToleranceMeters
        ) {
            val boundary = coloredItems[coloredIndex]
            val fraction = (boundary.endMeters - segmentStart) /
                (segmentEnd - segmentStart)
            points += RouteTrafficGeometry.interpolate(
                base.points[index - 1],
                base.points[index],
                fraction
            )
            distances += boundary.endMeters
            conditions += currentCondition
            currentCondition = boundary.condition
            coloredIndex++
        }
        points += base.points[index]
        distances += segmentEnd
        conditions += currentCondition
    }
    return RouteTrafficSnapshot(
        points = points.toList(),
        distances = distances.toList(),
        conditions = conditions.toList()
    )
}

/**
 * Marks the part of the route already driven with condition 5, splitting the
 * segment that contains the current position. Invalid input returns the traffic unchanged.
 */
internal fun dashboardRouteTrafficWithRemaining(
    traffic: RouteTrafficSnapshot?,
    remainingMeters: Double?
): RouteTrafficSnapshot? {
    if (traffic == null || traffic.points.size < 2 ||
        traffic.distances.size != traffic.points.size ||
        traffic.conditions.size != traffic.points.size - 1 ||
        remainingMeters == null || !remainingMeters.isFinite() || remainingMeters < 0.0
    ) return traffic
    val routeMeters = traffic.distances.last()
    if (remainingMeters >= routeMeters) return traffic
    val travelledMeters = routeMeters - remainingMeters
    val points = mutableListOf(traffic.points.first())
    val distances = mutableListOf(0.0)
    val conditions = mutableListOf<Int>()
    for (index in 1 until traffic.points.size) {
        val segmentStart = traffic.distances[index - 1]
        val segmentEnd = traffic.distances[index]
        // E.g. distances [0, 100, 200] with 150 m remaining give 0–50 as 5 and leave 50–100 and
        // 100–200 unchanged; remaining 0 marks every segment 5.
        if (segmentStart < travelledMeters && travelledMeters < segmentEnd) {
            points += RouteTrafficGeometry.interpolate(
                traffic.points[index - 1],
                traffic.points[index],
                (travelledMeters - segmentStart) / (segmentEnd - segmentStart)
            )
            distances += travelledMeters
            conditions += 5
        }
        points += traffic.points[index]
        distances += segmentEnd
        // 5 lies outside the 1–4 range, so passing this through dashboardTrafficCondition would
        // turn it into 0.
        conditions += if (segmentEnd <= travelledMeters) 5 else traffic.conditions[index - 1]
    }
    return RouteTrafficSnapshot(
        points = points.toList(),
        conditions = conditions.toList(),
        distances = distances.toList()
    )
}

/**
 * E.g. 3 stays 3, while 0, 5 or -1 become 0.
 */
internal fun dashboardTrafficCondition(value: Int): Int =
    when (value) {
        in 1..4 -> value
        else -> 0
    }
