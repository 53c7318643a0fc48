/*
 * Evaluates driving route candidates in order against a route constraint, producing an
 * EvaluatedRoute for each from its match result and, when needed, the length of its matched
 * prefix. Shared state arrives through Slot holders (planning fix, constraint, planning origin,
 * attempt count), whose elements must be set before invoke runs. A null constraint, or a null
 * origin while a fix is present, throws UninitializedPropertyAccessException. Each candidate emits
 * one "match_candidate" diagnostic. Without endpoint ranking, evaluation stops at the first
 * accepted candidate.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.CoordinateSystem
import com.telnovel.tesla.model.CoordinateTransforms
import com.telnovel.tesla.model.DeviceLocationFix
import com.telnovel.tesla.model.DrivingRouteCandidate
import com.telnovel.tesla.model.MapCoordinate
import kotlin.coroutines.coroutineContext
import kotlin.math.min
import kotlinx.coroutines.ensureActive

private class DashboardRoutePlannerPlanAttemptEvaluated(
private val candidates: List<DrivingRouteCandidate>,
private val planningFix: Slot<DeviceLocationFix?>,
private val constraint: Slot<BaiduRouteConstraint?>,
private val stepsOnly: Boolean,
private val policy: DashboardRoutePlanningOptions,
private val planner: DashboardRoutePlanner,
private val attempts: Slot<Int>,
private val rankEndpoints: Boolean,
private val planningOrigin: Slot<MapCoordinate?>,
private val matchToleranceMeters: Double
) {
suspend operator fun invoke(): List<EvaluatedRoute> {
        val evaluated = mutableListOf<EvaluatedRoute>()
        for ((index, candidate) in candidates.withIndex()) {
            // Checks for cancellation before each candidate, so a cancelled planning coroutine
            // stops between matches instead of finishing the whole list.
            coroutineContext.ensureActive()
            val startedAt = System.nanoTime()
            // Heading and speed only count when the route starts near the planning origin.
            val usePlanningStart =
                planningFix.element?.let { _ ->
                    val origin = planningOrigin.element
                        ?: throw UninitializedPropertyAccessException(
                            "lateinit property planningOrigin has not been initialized"
                        )
                    // first() throws NoSuchElementException on a candidate with no points; the
                    // origin is converted to GCJ02 before it is compared with this start point.
                    val start = candidate.points.first()
                    // The cutoff is the smaller of 50 m and the tolerance, so a tolerance of 30
                    // gives 30 m and a tolerance of 120 gives 50 m.
                    routeDistance(
                        CoordinateTransforms.convert(origin, CoordinateSystem.GCJ02),
                        start
                    ) <= min(50.0, matchToleranceMeters)
                } ?: false
            // In steps-only mode the start distance limit is ignored and remaining-route matching
            // is off; otherwise remaining-route matching follows the vehicle-reference policy.
            val match = (constraint.element
                ?: throw UninitializedPropertyAccessException(
                    "lateinit property constraint has not been initialized"
                )).match(
                points = candidate.points,
                remainingRoute = !stepsOnly && policy.vehicleReferenceRequired,
                ignoringStartDistanceLimit = stepsOnly,
                startHeadingDegrees = planningFix.element
                    ?.takeIf { usePlanningStart }
                    ?.headingDegrees,
                startSpeedMetersPerSecond = planningFix.element
                    ?.takeIf { usePlanningStart }
                    ?.speedMetersPerSecond
            )
            // The prefix is computed only for rejected routes under a vehicle-reference policy.
            val prefix = if (policy.vehicleReferenceRequired && !match.accepted) {
                (constraint.element
                    ?: throw UninitializedPropertyAccessException(
                        "lateinit property constraint has not been initialized"
                    )).matchedPrefix(candidate.points)
            } else {
                // Accepted routes, and routes checked without a vehicle-reference policy, report a
                // zero prefix.
                0.0
            }
            val evaluatedRoute = EvaluatedRoute(
                route = candidate,
                match = match,
                prefix = prefix
            )
            // elapsed_ms covers this candidate's match and prefix work; integer division truncates
            // the time to whole milliseconds.
            planner.diagnostics.emit(
                "match_candidate",
                "attempt" to attempts.element,
                "candidate" to index,
                "accepted" to evaluatedRoute.match.accepted,
                "reason" to evaluatedRoute.match.reason,
                "score" to evaluatedRoute.match.score,
                "rank" to evaluatedRoute.match.rank,
                "end_distance_m" to evaluatedRoute.match.endDistance,
                "prefix_m" to evaluatedRoute.prefix,
                "start_backtrack_m" to evaluatedRoute.match.startBacktrack
                    ?.reverseMeters,
                "start_measured_forward" to evaluatedRoute.match.startBacktrack
                    ?.measuredForward,
                "points" to candidate.points.size,
                "elapsed_ms" to ((System.nanoTime() - startedAt) / 1_000_000)
            )
            evaluated += evaluatedRoute
            // With rankEndpoints set, every candidate is evaluated; otherwise the list ends with
            // the first accepted one.
            if (!rankEndpoints && evaluatedRoute.match.accepted) break
        }
        return evaluated
    }
}
