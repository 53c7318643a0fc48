/*
 * Builds a route constraint from a planned polyline in GCJ-02 coordinates, then uses it to judge
 * candidate routes and to choose waypoint positions along the plan. create converts the points and
 * an optional current location. When the location projects close to the route and without
 * ambiguity, it cuts the route there to form the remaining part, and it also records progress
 * positions near sharp turns. match scores a candidate line against the full or remaining route by
 * endpoint gaps, length and two-way distance metrics, and returns a RouteMatch with a rejection
 * reason. filtered, refinement and additional only propose points that safe accepts, and
 * checkActive is called repeatedly inside the loops.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.CoordinateSystem
import com.telnovel.tesla.model.CoordinateTransforms
import com.telnovel.tesla.model.MapCoordinate
import kotlin.math.abs

/**
 * full is the whole planned route and remaining is its suffix from startProgress. Progress given
 * to safe and stored in avoidance is measured along full, while progress given to safeAt and
 * remaining::at is measured along remaining.
 */
internal class BaiduRouteConstraint private constructor(
    private val full: RouteLine,
    val remaining: RouteLine,
    val startProgress: Double,
    private val avoidance: List<Double>,
    val usesLocation: Boolean,
    private val checkActive: () -> Unit,
    val matchToleranceMeters: Double
) {
    private data class Metrics(
        val mean: Double,
        val coverage: Double,
        val backtrack: Double,
        val maximum: Double
    ) {
        /**
         * Each metre of mean distance counts once, each missing percent of coverage adds 10, and
         * backtrack adds its metres; for example, mean 20, coverage 0.9 and backtrack 0 give a
         * rank of 120.
         */
        val rank: Double get() = mean + (1.0 - coverage) * 1000.0 + backtrack
    }

    companion object {
        fun create(
            points: List<MapCoordinate>,
            location: MapCoordinate?,
            matchToleranceMeters: Double = 50.0,
            checkActive: () -> Unit = {}
        ): BaiduRouteConstraint? {
            checkActive()
            val route = routeGcjPoints(points)
            // Fewer than two converted points cannot form a line, so no constraint is built.
            if (route.size < 2) return null
            val full = RouteLine(route)
            if (!full.total.isFinite() || full.total <= 0.0) return null
            val converted = if (location != null && location.isValid) {
                CoordinateTransforms.convert(location, CoordinateSystem.GCJ02)
            } else {
                null
            }
            // Without a valid location, the route's own first point is projected, so projected
            // below stays false.
            val reference = converted ?: full.points.first()
            val candidates = full.projections(reference)
            val nearest = candidates.minBy { it.distance }
            // A second, similarly close match far along the route makes the start position ambiguous.
            val competingStart = candidates.any { candidate ->
                candidate.distance <= nearest.distance + 15.0 &&
                    abs(candidate.progress - nearest.progress) > 500.0
            }
            // The location is used only when it lies within 100 m of the route, has no competing
            // match, and leaves at least 50 m of route ahead; otherwise remaining is full and
            // startProgress is 0.
            val projected = converted != null &&
                nearest.distance <= 100.0 &&
                !competingStart &&
                full.total - nearest.progress >= 50.0
            // Samples every 20 m from 40 m to total minus 40 m and records the progress wherever
            // the 80 m window bends by at least 35 degrees; a 200 m route samples 40, 60 and so on
            // up to 160.
            val avoidance = buildList {
                var progress = 40.0
                while (progress <= full.total - 40.0) {
                    checkActive()
                    if (turnAngle(full.at(progress - 40.0), full.at(progress), full.at(progress + 40.0)) >= 35.0) {
                        add(progress)
                    }
                    progress += 20.0
                }
            }
            return BaiduRouteConstraint(
                full = full,
                remaining = if (projected) full.suffix(nearest) else full,
                startProgress = if (projected) nearest.progress else 0.0,
                avoidance = avoidance,
                usesLocation = projected,
                checkActive = checkActive,
                matchToleranceMeters = baiduRouteMatchToleranceMeters(matchToleranceMeters)
            )
        }
    }

    fun match(
        points: List<MapCoordinate>,
        remainingRoute: Boolean = true,
        ignoringStartDistanceLimit: Boolean = false,
        startHeadingDegrees: Double? = null,
        startSpeedMetersPerSecond: Double? = null
    ): RouteMatch {
        if (points.size < 2 || points.any { !it.isValid || it.system != CoordinateSystem.GCJ02 }) {
            return RouteMatch(false, reason = "invalid_candidate")
        }
        val candidate = RouteLine(points)
        val planned = when {
            // Re-anchors the plan at the projection of the candidate's start that best trades
            // distance against leftover length; a point 30 m away leaving 1000 m, against a 900 m
            // candidate, costs 30 + 100 * 0.05 = 35.
            remainingRoute || ignoringStartDistanceLimit -> full.projections(points.first()).minBy {
                it.distance + abs((full.total - it.progress) - candidate.total) * 0.05
            }.let { full.suffix(it) }
            else -> remaining
        }
        val plannedTotal = if (remainingRoute || !ignoringStartDistanceLimit) planned.total else remaining.total
        val start = routeDistance(planned.points.first(), points.first())
        val end = routeDistance(planned.points.last(), points.last())
        val immediateBacktrack = if (remainingRoute) {
            unexpectedRouteStartBacktrack(
                planned,
                candidate,
                matchToleranceMeters,
                startHeadingDegrees,
                startSpeedMetersPerSecond
            )
        } else {
            null
        }
        val forward = planned.metrics(candidate)
        val reverse = candidate.metrics(planned)
        // rank is computed even for rejected matches and adds both endpoint gaps, a quarter of the
        // length difference, and the average rank of the two metrics.
        val rank = start + end + abs(candidate.total - planned.total) * 0.25 + (forward.rank + reverse.rank) / 2.0
        // The first failing check names the reason. The start gap is checked only when neither
        // flag is set, and a 1000 m plan against a 1250 m candidate differs by 25%, which fails
        // length_difference.
        val reason = when {
            !(remainingRoute || ignoringStartDistanceLimit) && start > 100.0 -> "endpoint_distance"
            end > 100.0 -> "endpoint_distance"
            plannedTotal <= 0.0 || candidate.total <= 0.0 -> "length_difference"
            abs(candidate.total - plannedTotal) / plannedTotal > 0.20 -> "length_difference"
            immediateBacktrack != null -> "unexpected_start_backtrack"
            forward.backtrack > 0.0 || reverse.backtrack > 0.0 -> "progress_backtrack"
            forward.maximum > matchToleranceMeters || reverse.maximum > matchToleranceMeters -> "local_divergence"
            else -> ""
        }
        return RouteMatch(
            accepted = reason.isEmpty(),
            score = if (reason.isEmpty()) (forward.mean + reverse.mean) / 2.0 else Double.POSITIVE_INFINITY,
            rank = rank,
            reason = reason,
            endDistance = end,
            startBacktrack = immediateBacktrack
        )
    }

    /**
     * Returns how far along the sampled remaining route the candidate keeps matching in order; the
     * result is 0 for invalid points or a start more than 150 m from the route.
     */
    fun matchedPrefix(points: List<MapCoordinate>): Double {
        if (points.size < 2 || points.any { !it.isValid }) return 0.0
        if (routeDistance(remaining.points.first(), points.first()) > 150.0) return 0.0
        val candidate = RouteLine(points)
        val remainingSamples = remaining.comparisonSamples()
        val sampleLine = RouteLine(remainingSamples)
        var maximum = 0.0
        var previous = 0.0
        remainingSamples.forEachIndexed { index, coordinate ->
            checkActive()
            val remainingDistance = sampleLine.lengths[index]
            val progress = candidate.orderedProgress(coordinate, previous, matchToleranceMeters, checkActive)
            // The first sample the candidate cannot match in order ends the scan and returns the
            // distance reached at the previous sample.
            if (!progress.isFinite()) return maximum
            // previous never decreases, so each later sample must match at or beyond the earlier
            // match on the candidate.
            previous = maxOf(previous, progress)
            maximum = remainingDistance
        }
        return maximum
    }

    /**
     * Compares samples of the receiver against other. A sample within tolerance that has no
     * ordered progress counts as a backtrack of at least 1 m, so any such sample makes the
     * backtrack positive.
     */
    private fun RouteLine.metrics(other: RouteLine): Metrics {
        val samples = samples()
        var backtrack = 0.0
        var progress = 0.0
        val distances = samples.map { coordinate ->
            checkActive()
            val nearest = other.nearest(coordinate, checkActive)
            val ordered = other.orderedProgress(coordinate, progress, matchToleranceMeters, checkActive)
            if (ordered.isFinite()) {
                progress = maxOf(progress, ordered)
            } else if (nearest.distance <= matchToleranceMeters) {
                backtrack = maxOf(backtrack, maxOf(1.0, progress - nearest.progress))
            }
            nearest.distance
        }
        var maximum = distances.fold(0.0) { acc, distance -> maxOf(acc, distance) }
        var pointProgress = 0.0
        var pointBacktrack = 0.0
        // A second pass over the receiver's raw points adds to maximum and backtrack, but not to
        // mean or coverage.
        points.forEach { coordinate ->
            checkActive()
            val nearest = other.nearest(coordinate, checkActive)
            maximum = maxOf(maximum, nearest.distance)
            val ordered = other.orderedProgress(coordinate, pointProgress, matchToleranceMeters, checkActive)
            if (ordered.isFinite()) {
                pointProgress = maxOf(pointProgress, ordered)
            } else if (nearest.distance <= matchToleranceMeters) {
                pointBacktrack = maxOf(pointBacktrack, maxOf(1.0, pointProgress - nearest.progress))
            }
        }
        // Mean and coverage come from the samples only; coverage is the share of samples within 80
        // m.
        return Metrics(
            mean = distances.sum() / distances.size,
            coverage = distances.count { it <= 80.0 }.toDouble() / distances.size,
            backtrack = maxOf(backtrack, pointBacktrack),
            maximum = maximum
        )
    }

    /**
     * Keeps valid waypoints within 80 m of the route that lie at safe positions and at least 150 m
     * from startProgress and from the end, sorted by progress. It drops any waypoint less than 100
     * m past the last one kept, so progress values 300, 350 and 420 keep 300 and 420.
     */
    fun filtered(waypoints: List<MapCoordinate>): List<MapCoordinate> {
        val candidates = waypoints.filter { it.isValid }
            .map { it to full.nearest(it) }
            .filter { (_, projection) ->
                projection.distance <= 80.0 &&
                    projection.progress >= startProgress + 150.0 &&
                    projection.progress <= full.total - 150.0 &&
                    safe(projection.progress)
            }
            .sortedBy { (_, projection) -> projection.progress }
        val result = mutableListOf<MapCoordinate>()
        var previous = Double.NEGATIVE_INFINITY
        candidates.forEach { (coordinate, projection) ->
            if (projection.progress - previous < 100.0) return@forEach
            previous = projection.progress
            result.add(coordinate)
        }
        return result
    }

    /**
     * Tries offsets from 0 to 250 m in 25 m steps and returns the first in-bounds, safe point that
     * filtered keeps alongside the given waypoints.
     */
    private fun safeAt(progress: Double, waypoints: List<MapCoordinate>): MapCoordinate? =
        (0..250 step 25).asSequence()
            .map { offset -> progress + offset }
            .filter { !(it < 150.0 || it > remaining.total - 150.0) && safe(startProgress + it) }
            .map(remaining::at)
            .firstOrNull { filtered(waypoints + it).size > waypoints.size }

    // A waypoint position is safe away from the route ends, sharp turns and places where the route passes itself.
    private fun safe(progress: Double): Boolean {
        if (progress < 150.0 || progress > full.total - 150.0) return false
        // Rejects positions within 100 m of a sharp turn recorded by create.
        if (avoidance.any { abs(progress - it) < 100.0 }) return false
        val coordinate = full.at(progress)
        val turn = turnAngle(full.at(progress - 40.0), coordinate, full.at(progress + 40.0))
        if (turn > 20.0) return false
        // Another stretch of the route that lies within 12 m of this point but more than 200 m
        // away in progress means the route passes here twice.
        return full.projections(coordinate).none {
            it.distance < 12.0 && abs(it.progress - progress) > 200.0
        }
    }

    /**
     * Finds the first sample of the remaining route, away from its ends, that the candidate misses
     * by more than the tolerance. It then returns a safe point near that sample, but only if the
     * candidate also misses that point and the point is at least 250 m from every existing
     * waypoint.
     */
    fun refinement(points: List<MapCoordinate>, waypoints: List<MapCoordinate>): MapCoordinate? {
        if (points.size < 2) return null
        val candidate = RouteLine(points)
        val remainingSamples = remaining.comparisonSamples()
        val sampleLine = RouteLine(remainingSamples)
        return remainingSamples.asSequence()
            .withIndex()
            .onEach { checkActive() }
            .firstNotNullOfOrNull { (index, coordinate) ->
                val remainingDistance = sampleLine.lengths[index]
                if (remainingDistance < 150.0 || remainingDistance > remaining.total - 150.0) return@firstNotNullOfOrNull null
                if (candidate.nearest(coordinate).distance <= matchToleranceMeters) return@firstNotNullOfOrNull null
                safeAt(remainingDistance, waypoints)?.takeIf { safe ->
                    candidate.nearest(safe).distance > matchToleranceMeters && waypoints.none {
                        routeDistance(it, safe) < 250.0
                    }
                }
            }
    }

    fun additional(waypoints: List<MapCoordinate>): MapCoordinate? {
        // Splits the remaining route at its ends and at waypoints projecting within 80 m of it,
        // and keeps gaps of at least 200 m, largest first.
        val chosen = (listOf(0.0, remaining.total) + waypoints.map(remaining::nearest)
            .filter { it.distance <= 80.0 }
            .map { it.progress })
            .sorted()
            .zipWithNext()
            .filter { (left, right) -> right - left >= 200.0 }
            .sortedByDescending { (left, right) -> right - left }
        for ((left, right) in chosen) {
            // Tries the midpoint of each gap, then its thirds; a waypoint at 400 m on a 1000 m
            // route tries 700, 600 and 800 in the larger gap.
            for (fraction in listOf(0.5, 1.0 / 3.0, 2.0 / 3.0)) {
                val progress = left + (right - left) * fraction
                if (progress < 150.0 || progress > remaining.total - 150.0) continue
                safeAt(progress, waypoints)?.let { return it }
            }
        }
        return null
    }
}
