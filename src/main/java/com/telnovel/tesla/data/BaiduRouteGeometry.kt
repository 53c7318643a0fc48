/*
 * Route geometry for matching positions against routes. Distances use a flat-earth approximation
 * of 111,195 m per degree. RouteLine turns a coordinate list into cumulative lengths, which at,
 * projections, slice and the sampling methods all index into. routeGcjPoints prepares point lists
 * by converting them to GCJ-02 and thinning them. unexpectedRouteStartBacktrack compares a
 * candidate line with a reference line by projecting both onto the direction of the reference's
 * first 100 m, and turnAngle measures the bend at a middle point. The checkActive callbacks run
 * once per segment during projection, so a caller can run its own check inside long scans.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.CoordinateSystem
import com.telnovel.tesla.model.CoordinateTransforms
import com.telnovel.tesla.model.MapCoordinate
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.sin

/**
 * Fallback tolerance used whenever a supplied value is rejected.
 */
const val DEFAULT_ROUTE_MATCH_TOLERANCE_METERS = 50.0

/**
 * Accepts only whole, finite numbers from 10 to 200. For example, 75 gives 75.0, while 75.5, 250,
 * null or the string "75" all give 50.0.
 */
fun baiduRouteMatchToleranceMeters(value: Any?): Double =
    (value as? Number)?.toDouble()
        ?.takeIf { it.isFinite() && floor(it) == it && it in 10.0..200.0 }
        ?: DEFAULT_ROUTE_MATCH_TOLERANCE_METERS

internal fun routeDistance(a: MapCoordinate, b: MapCoordinate): Double {
    // (lat1 + lat2) * PI / 360 is the mean latitude in radians. East-west degrees shrink by its
    // cosine.
    val meanLatitude = (a.latitude + b.latitude) * PI / 360.0
    val east = (b.longitude - a.longitude) * 111_195.0 * cos(meanLatitude)
    val north = (b.latitude - a.latitude) * 111_195.0
    // Example: two points 0.001° of latitude apart on the same meridian are about 111.2 m apart.
    return hypot(east, north)
}

/**
 * Linear blend in degrees; the result is always tagged GCJ02, whatever systems a and b carry.
 */
private fun interpolate(a: MapCoordinate, b: MapCoordinate, fraction: Double): MapCoordinate =
    MapCoordinate(
        latitude = a.latitude + (b.latitude - a.latitude) * fraction,
        longitude = a.longitude + (b.longitude - a.longitude) * fraction,
        system = CoordinateSystem.GCJ02,
    )

// Converts to GCJ-02 and drops points lying within 1 m of the previously kept one.
internal fun routeGcjPoints(points: List<MapCoordinate>): List<MapCoordinate> {
    // A single invalid point rejects the whole list rather than being skipped.
    if (points.any { !it.isValid }) return emptyList()
    // Each point is compared with the last kept point, not with its raw neighbour. A chain of
    // sub-metre steps is therefore thinned until the drift exceeds 1 m, and the first point is
    // always kept.
    return points.map { CoordinateTransforms.convert(it, CoordinateSystem.GCJ02) }.fold(mutableListOf()) { result, point ->
        if (result.isEmpty() || routeDistance(result.last(), point) > 1.0) result.add(point)
        result
    }
}

// Detects a candidate route that doubles back near the start of a straight reference route.
internal fun unexpectedRouteStartBacktrack(
    reference: RouteLine,
    candidate: RouteLine,
    tolerance: Double,
    headingDegrees: Double? = null,
    speedMetersPerSecond: Double? = null,
): RouteStartBacktrack? {
    // Needs at least 100 m of reference and three candidate points to judge a doubling back.
    if (reference.points.size < 2 || candidate.points.size < 3 || reference.total < 100.0) return null
    val origin = reference.points.first()
    val forward = reference.at(100.0)
    // Metres per degree of longitude at the origin's latitude, reused for every projection below.
    val scale = cos(origin.latitude * PI / 180.0) * 111_195.0
    val eastUnit = (forward.longitude - origin.longitude) * scale
    val northUnit = (forward.latitude - origin.latitude) * 111_195.0
    val unitLength = hypot(eastUnit, northUnit)
    // If the point 100 m along lies under 95 m from the origin in a straight line, the reference
    // bends early and is not treated as straight.
    if (unitLength < 95.0) return null
    val east = eastUnit / unitLength
    val north = northUnit / unitLength

    // Signed metres along the unit direction from the origin; negative values lie behind the
    // start.
    fun progress(point: MapCoordinate): Double =
        (point.longitude - origin.longitude) * scale * east + (point.latitude - origin.latitude) * 111_195.0 * north

    // Walks the reference's vertices up to 100 m, capping the last check at exactly 100 m. Each
    // check rejects a sideways offset over 10 m, a retreat of over 2 m, or a step of 5 m or more
    // that gains under 85% of its length along the direction. For example, a 20 m step gaining
    // only 15 m fails, since 15 < 17.
    var previous = origin
    var previousProgress = 0.0
    var length = 1
    while (length < reference.points.size) {
        val distance = minOf(100.0, reference.lengths[length].toDouble())
        val point = reference.at(distance)
        val along = progress(point)
        // Cross product with the unit direction, giving the perpendicular distance from the
        // reference's start line.
        val offset = abs((point.longitude - origin.longitude) * scale * north - (point.latitude - origin.latitude) * 111_195.0 * east)
        val advance = routeDistance(previous, point)
        if (offset > 10.0 || along < previousProgress - 2.0 || (advance >= 5.0 && along - previousProgress < advance * .85)) return null
        if (distance >= 100.0) break
        previous = point
        previousProgress = along
        length++
    }
    val heading = headingDegrees ?: Double.NaN
    val speed = speedMetersPerSecond ?: Double.NaN
    // Aligned when a known heading of 0–360° (clockwise from north, so sin gives east) lies within
    // 45° of the route direction at 2 m/s or more. A null heading or speed becomes NaN and fails.
    val aligned = heading.isFinite() && heading in 0.0..360.0 && speed.isFinite() && speed >= 2.0 &&
        sin(heading * PI / 180.0) * east + cos(heading * PI / 180.0) * north >= cos(PI / 4.0)
    // For example, aligned with a tolerance of 30 gives a window of 30; unaligned gives at most
    // 20.
    val startWindow = minOf(if (aligned) 50.0 else 20.0, tolerance)
    val minimumBacktrack = if (aligned) 10.0 else 15.0
    if (routeDistance(origin, candidate.points.first()) > startWindow) return null
    var startProgress = progress(candidate.points.first())
    var maximumProgress = startProgress
    var backtrack = 0.0
    // Samples the candidate at its own vertices up to 180 m. A backward move counts only while the
    // furthest progress reached is at most 40 m. That furthest point then becomes the mark the
    // candidate must pass by 15 m. Example: forward to 30 m, back to 12 m (18 ≥ 15), then on to 45
    // m returns a backtrack of 18.
    for (index in 1 until candidate.points.size) {
        val distance = minOf(180.0, candidate.lengths[index].toDouble())
        val point = candidate.at(distance)
        val along = progress(point)
        val offset = abs((point.longitude - origin.longitude) * scale * north - (point.latitude - origin.latitude) * 111_195.0 * east)
        if (offset > startWindow) return null
        val backward = maximumProgress - along
        if (backward >= minimumBacktrack && maximumProgress <= 40.0) {
            backtrack = maxOf(backtrack, backward)
            startProgress = maximumProgress
        }
        // This test runs before maximumProgress is updated, so the sample that first passes 40 m
        // can still produce a result.
        if (backtrack >= minimumBacktrack && along >= startProgress + 15.0) {
            return RouteStartBacktrack(backtrack, 40.0, reference.at(40.0), aligned)
        }
        maximumProgress = maxOf(maximumProgress, along)
        if (maximumProgress > 40.0 || distance >= 180.0) break
    }
    return null
}

/**
 * Angle in degrees between legs a→b and b→c: 0 when straight on, 90 for a right angle, 180 for a
 * reversal. Longitude is flattened by cos of b's latitude.
 */
internal fun turnAngle(a: MapCoordinate, b: MapCoordinate, c: MapCoordinate): Double {
    val scale = cos(b.latitude * PI / 180.0)
    val firstEast = (b.longitude - a.longitude) * scale
    val firstNorth = b.latitude - a.latitude
    val secondEast = (c.longitude - b.longitude) * scale
    val secondNorth = c.latitude - b.latitude
    val denominator = hypot(firstEast, firstNorth) * hypot(secondEast, secondNorth)
    // A zero-length leg has no direction and is reported as a full reversal.
    if (denominator <= 0.0) return 180.0
    val cosine = ((firstEast * secondEast + firstNorth * secondNorth) / denominator).coerceIn(-1.0, 1.0)
    return acos(cosine) * 180.0 / PI
}

/**
 * Default no-op for the checkActive hooks.
 */
private fun routeCheckActive() {}

/** A polyline measured in metres along its points, for projecting positions onto a route. */
class RouteLine(val points: List<MapCoordinate>) {
    /** Where a position falls on one segment: its distance off the line and its progress along it. */
    class Projection(val segment: Int, val coordinate: MapCoordinate, val distance: Double, val progress: Double)

    /** lengths[i] is the distance along the line from its first point to point i. */
    val lengths: DoubleArray = DoubleArray(points.size).also { lengths ->
        for (index in 1 until points.size) {
            // Example: three points 30 m and then 50 m apart give lengths [0, 30, 80].
            lengths[index] = lengths[index - 1] + routeDistance(points[index - 1], points[index])
        }
    }

    /**
     * An empty line has a total of 0.
     */
    val total: Double get() = lengths.lastOrNull() ?: 0.0

    // Progress is clamped to the line, so positions before the start or past the end give its ends.
    fun at(progress: Double): MapCoordinate {
        if (points.size < 2) return points.first()
        val clamped = progress.coerceIn(0.0, total)
        var segment = 0
        // Linear scan for the segment whose end reaches the progress, stopping at the last
        // segment. With lengths [0, 30, 80], progress 50 lands in segment 1 at fraction 20/50 =
        // 0.4.
        while (segment < points.size - 2 && lengths[segment + 1] < clamped) segment++
        val span = lengths[segment + 1] - lengths[segment]
        // Duplicate points make a zero-length span; returning its end avoids dividing by zero.
        if (span <= 0.0) return points[segment + 1]
        return interpolate(points[segment], points[segment + 1], (clamped - lengths[segment]) / span)
    }

    // One projection per segment, onto the closest point of that segment, in a local flat frame.
    fun projections(coordinate: MapCoordinate, checkActive: () -> Unit = ::routeCheckActive): List<Projection> {
        // A single point has no segments, so it is reported as segment 0 at progress 0.
        if (points.size < 2) return listOf(Projection(0, points.first(), routeDistance(coordinate, points.first()), 0.0))
        return (0 until points.size - 1).map { segment ->
            checkActive()
            val a = points[segment]
            val b = points[segment + 1]
            // Scales longitude by cos of the segment's mean latitude so the dot product below
            // mixes comparable units.
            val scale = cos((a.latitude + b.latitude) * PI / 360.0)
            val segmentEast = (b.longitude - a.longitude) * scale
            val segmentNorth = b.latitude - a.latitude
            val squared = segmentEast * segmentEast + segmentNorth * segmentNorth
            // Clamping keeps the foot of the perpendicular on the segment; a zero-length segment
            // projects onto a.
            val fraction = if (squared <= 0.0) 0.0 else (
                ((coordinate.longitude - a.longitude) * scale * segmentEast +
                    (coordinate.latitude - a.latitude) * segmentNorth) / squared
                ).coerceIn(0.0, 1.0)
            val point = interpolate(a, b, fraction)
            Projection(
                segment,
                point,
                routeDistance(coordinate, point),
                lengths[segment] + (lengths[segment + 1] - lengths[segment]) * fraction
            )
        }
    }

    /**
     * Takes the closest of all segment projections; a tie keeps the earlier segment.
     */
    fun nearest(coordinate: MapCoordinate, checkActive: () -> Unit = ::routeCheckActive): Projection =
        projections(coordinate, checkActive).minBy { it.distance }

    /**
     * The least progress, not more than tolerance behind previous, at which the line passes within
     * tolerance of the coordinate; NaN when it passes nowhere that close in order.
     */
    fun orderedProgress(
        coordinate: MapCoordinate,
        previous: Double,
        tolerance: Double,
        checkActive: () -> Unit = ::routeCheckActive
    ): Double =
        projections(coordinate, checkActive)
            .filter { it.distance <= tolerance && it.progress >= previous - tolerance }
            .minOfOrNull { it.progress } ?: Double.NaN

    /** The rest of the line from a projection onward. */
    fun suffix(projection: Projection): RouteLine =
        RouteLine(listOf(projection.coordinate) + points.drop(projection.segment + 1))

    /** The stretch between two progress values, with its cut ends interpolated. */
    fun slice(start: Double, end: Double): List<MapCoordinate> = buildList {
        add(at(start))
        // Vertices lying exactly at start or end are left out, because the interpolated ends
        // already cover them. With lengths [0, 30, 80], slice(10, 60) gives at(10), point 1,
        // at(60).
        points.indices.filter { lengths[it] > start && lengths[it] < end }.forEach { add(points[it]) }
        add(at(end))
    }

    /** Points every 20 m along the line, ends included. */
    fun samples(): List<MapCoordinate> = evenly(20.0)

    /** Points every 50 m along the line, ends included, for comparing a whole route with another. */
    fun comparisonSamples(): List<MapCoordinate> = evenly(50.0)

    private fun evenly(step: Double): List<MapCoordinate> {
        // Fewer than two points or a zero-length line yields just the first point, or nothing when
        // empty.
        if (points.size < 2 || total <= 0.0) return points.take(1)
        val count = ceil(total / step).toInt()
        // The last step is clamped to the total so the end is included. For example, a total of 45
        // m with step 20 gives samples at 0, 20, 40 and 45 m.
        return (0..count).map { at(minOf(it * step, total)) }
    }
}
