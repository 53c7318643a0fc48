/*
 * Plans a driving route for the dashboard. It asks a route engine for candidate routes, drops
 * candidates with unusable geometry, selects one on the engine and returns it. The main plan path
 * checks candidates against a reference polyline through a route constraint. It adds waypoints up
 * to a limit until a candidate is accepted. If the whole reference cannot be matched, it probes
 * shorter reference segments cut by sdkSegmentPlan, moving each cut between a confirmed lower
 * bound and a failing upper bound. A startup state object is shared by every request in one plan
 * call and holds waypoints, GPS recovery versions and start corrections.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.CoordinateSystem
import com.telnovel.tesla.model.DashboardNavigationPhase
import com.telnovel.tesla.model.DeviceLocationFix
import com.telnovel.tesla.model.DrivingRouteCandidate
import com.telnovel.tesla.model.MapCoordinate
import com.telnovel.tesla.model.ThemeDataRequirement
import java.time.Instant
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Holds the engine that fetches and selects routes, a supplier read again on every call so each
 * plan sees the current options, and a diagnostics sink that defaults to
 * NavigationDiagnosticSink.None.
 */
class DashboardRoutePlanner internal constructor(
    internal val engine: DashboardRouteEngine,
    private val options: () -> DashboardRoutePlanningOptions = {
        DashboardRoutePlanningOptions()
    },
    internal val diagnostics: NavigationDiagnosticSink = NavigationDiagnosticSink.None
) {

    // Calls the supplier each time, so two calls may return different options.
    internal fun currentOptions(): DashboardRoutePlanningOptions = options()

    // Reads the options once, so one planning run keeps a single policy even if the supplier
    // changes while it runs.
    suspend fun plan(
        reference: List<MapCoordinate>,
        latestLocation: suspend () -> MapCoordinate?
    ): MatchedDashboardRoute = plan(reference, options(), latestLocation)

    // Starts from a new startup state, so retained waypoints and start corrections do not carry
    // over from earlier calls. No fix supplier is passed, so live requests take their location
    // from latestLocation.
    internal suspend fun plan(
        reference: List<MapCoordinate>,
        policy: DashboardRoutePlanningOptions,
        latestLocation: suspend () -> MapCoordinate?
    ): MatchedDashboardRoute = plan(
        reference,
        policy,
        DashboardRouteStartupState(),
        latestLocation = latestLocation
    )

    // Routes from the latest fix straight to the destination, with no reference matching. The
    // request builder throws "waiting_for_fresh_gps" when no fix is available.
    internal suspend fun replanPhoneDestination(
        destination: MapCoordinate,
        latestFix: suspend () -> DeviceLocationFix?,
        clock: () -> Instant
    ): MatchedDashboardRoute {
        val routes = engine.routes {
            DashboardRoutePlannerReplanPhoneDestinationRoutes({ checkNotNull(latestFix()) { "waiting_for_fresh_gps" } }, destination, clock)()
        }
        // Checks for cancellation after the engine returns, so a cancelled replan never selects a
        // route.
        currentCoroutineContext().ensureActive()
        // Takes the first candidate, in engine order, that has a finite positive distance and at
        // least two points, all of them valid.
        val candidate = routes.firstOrNull { candidate ->
            candidate.distanceMeters.isFinite() &&
                candidate.distanceMeters > 0.0 &&
                candidate.points.size >= 2 &&
                candidate.points.all { it.isValid }
        } ?: error("route_calculation_failed")
        engine.select(candidate)
        // Reports zero waypoints, one provider attempt and the "phone_off_route" strategy.
        return MatchedDashboardRoute(candidate, 0, 1, "phone_off_route")
    }

    // Accepts only a candidate whose provider tag matches case-insensitively, whose geometry
    // passes hasValidGcj02Geometry, and whose distance is finite and positive.
    internal suspend fun planVehicleFallback(
        latestRequest: suspend () -> DashboardRouteRequest,
        beforeSelection: () -> Unit
    ): DrivingRouteCandidate {
        val routes = engine.routes(latestRequest)
        currentCoroutineContext().ensureActive()
        val candidate = routes.firstOrNull { candidate ->
            candidate.provider.equals("baidu_sdk", ignoreCase = true) &&
                candidate.hasValidGcj02Geometry() &&
                candidate.distanceMeters.isFinite() &&
                candidate.distanceMeters > 0.0
        } ?: error("route_calculation_failed")
        // The callback runs only once a candidate has been found and just before selection. When
        // no candidate qualifies, the error is thrown first and the callback never runs.
        beforeSelection()
        engine.select(candidate)
        return candidate
    }

    // Matches engine routes to the reference polyline. A full-route attempt with up to
    // WAYPOINT_LIMIT waypoints comes first. When that fails and the policy is segmented and needs
    // the vehicle reference, a segment search follows. Every path ends in a selected route or an
    // error message string.
    internal suspend fun plan(
        reference: List<MapCoordinate>,
        policy: DashboardRoutePlanningOptions,
        startup: DashboardRouteStartupState,
        latestFix: (suspend () -> DeviceLocationFix?)? = null,
        latestLocation: suspend () -> MapCoordinate?
    ): MatchedDashboardRoute {
        val planningContext = currentCoroutineContext()
        // The policy tolerance passes through the helper before any constraint uses it.
        val matchToleranceMeters = baiduRouteMatchToleranceMeters(policy.routeMatchToleranceMeters)
        val referencePoints = routeGcjPoints(reference)
        // The begin event is emitted before the size check, so even an invalid reference leaves a
        // diagnostic.
        diagnostics.emit(
            "match_begin",
            "mode" to policy.mode.name,
            "reference_points" to referencePoints.size,
            "segmented" to policy.segmentedNavigationEnabled,
            "segment" to policy.segmentIndex,
            "tolerance_meters" to matchToleranceMeters
        )
        require(referencePoints.size >= 2) { "reference_route_invalid" }
        val stepsOnly = policy.mode == DashboardRoutePlanningMode.STEPS_ONLY
        // Phone routes may start without fresh GPS and then rank candidates by their endpoints.
        val phoneRoute = !stepsOnly &&
            !policy.vehicleReferenceRequired &&
            policy.startsWithoutFreshGps
        // In steps-only mode, the current location is used only when a constraint built from it
        // reports usesLocation. Live modes leave it null and read the location per request
        // instead.
        val currentLocation = if (stepsOnly) {
            latestLocation()?.takeIf { location ->
                location.isValid &&
                    BaiduRouteConstraint.create(
                        referencePoints,
                        location,
                        matchToleranceMeters
                    )?.usesLocation == true
            }
        } else {
            null
        }
        // The policy's previous location is tried only when no usable current location exists, and
        // it passes the same constraint test.
        val previousLocation = if (stepsOnly && currentLocation == null) {
            policy.previousLocation?.takeIf { location ->
                location.isValid &&
                    BaiduRouteConstraint.create(
                        referencePoints,
                        location,
                        matchToleranceMeters
                    )?.usesLocation == true
            }
        } else {
            null
        }
        val startLocation = currentLocation ?: previousLocation
        // Falls back to the first reference point when neither location qualifies.
        val initialStart = startLocation ?: referencePoints.first()
        // A usable but stale current location is still labelled "last_gps". Outside steps-only
        // mode, each request overwrites this label.
        var startSource =
            if (stepsOnly && (currentLocation == null || !policy.currentLocationFresh)) {
                if (startLocation == null) "route_start" else "last_gps"
            } else {
                "current_gps"
            }
        // These counters are shared by every attempt in the call, including segment probes, so the
        // reported attempt count covers them all.
        var providerAttempt = 0
        // Records the furthest reference progress any candidate prefix reached during full-route
        // vehicle attempts. The segment search uses it to place its first cut.
        var maxProgress = 0.0
        var requestLocation: MapCoordinate? = null
        var acceptedGpsRecoveryVersion = startup.gpsRecoveryVersion

        // Keeps requesting routes for target, growing waypoints until a candidate is accepted, no
        // growth is possible, or a fallback applies. It returns the chosen evaluation, or null,
        // with the waypoint count.
        suspend fun attempt(target: List<MapCoordinate>, limit: Int): RouteAttempt {
            // Begins from any waypoints the startup state retained for this target.
            var waypoints = startup.waypoints(target)
            var previousCandidate: List<MapCoordinate> = emptyList()
            while (true) {
                currentCoroutineContext().ensureActive()
                // Assigned inside request(). candidates(true) hands request() to the engine before
                // the constraint is read below.
                lateinit var constraint: BaiduRouteConstraint
                var requestStart: MapCoordinate? = null
                var fix: DeviceLocationFix? = null

                suspend fun request(includeWaypoints: Boolean = true): DashboardRouteRequest {
                    currentCoroutineContext().ensureActive()
                    // A fix is fetched only outside steps-only mode and only when a fix supplier
                    // was given.
                    fix = if (stepsOnly) null else latestFix?.invoke()
                    val location = (
                        if (stepsOnly) {
                            startLocation
                        } else if (latestFix == null) {
                            latestLocation()
                        } else {
                            fix?.coordinate
                        }
                        )?.takeIf { it.isValid }
                    // A live request without a location may start at the target's first point only
                    // when the policy allows starting without fresh GPS. Otherwise it throws
                    // "waiting_for_fresh_gps".
                    var start = when {
                        stepsOnly -> initialStart
                        location == null -> {
                            check(policy.startsWithoutFreshGps) { "waiting_for_fresh_gps" }
                            target.first()
                        }
                        else -> location
                    }
                    if (!stepsOnly) {
                        startSource = if (location == null) "route_start" else "current_gps"
                    }
                    // An endpoint-only phone request without waypoints reuses the constraint from
                    // the earlier request(true) instead of rebuilding it.
                    if (includeWaypoints || !phoneRoute) {
                        constraint = withContext(Dispatchers.Default) {
                            // The callback polls the planning coroutine for cancellation while the
                            // constraint is built on the default dispatcher.
                            BaiduRouteConstraint.create(target, location, matchToleranceMeters) {
                                planningContext.ensureActive()
                            } ?: error("reference_route_invalid")
                        }
                    }
                    if (includeWaypoints) {
                        // Waypoints are re-filtered against the fresh constraint and stored, so
                        // later attempts on the same target resume from them.
                        waypoints = withContext(Dispatchers.Default) {
                            constraint.filtered(waypoints)
                        }
                        startup.retainWaypoints(target, waypoints)
                    }
                    // Overwritten on every request, so the result reports the location and GPS
                    // recovery version of the last request made.
                    requestLocation = location
                    acceptedGpsRecoveryVersion = startup.gpsRecoveryVersion
                    // Only vehicle-reference live requests let the startup state replace the
                    // origin.
                    if (!stepsOnly && policy.vehicleReferenceRequired) {
                        startup.correctedOrigin(start)?.let { start = it }
                    }
                    requestStart = start
                    providerAttempt++
                    diagnostics.emit(
                        "match_attempt",
                        "attempt" to providerAttempt,
                        "waypoints" to (if (includeWaypoints) waypoints.size else 0),
                        "limit" to limit,
                        "mode" to policy.mode.name,
                        "endpoint_rank" to (
                            phoneRoute &&
                                (!includeWaypoints || !constraint.usesLocation)
                            )
                    )
                    return DashboardRouteRequest(
                        start,
                        target.last(),
                        if (includeWaypoints) waypoints else emptyList(),
                        fix
                    )
                }

                suspend fun candidates(includeWaypoints: Boolean): List<DrivingRouteCandidate> {
                    // Keeps the same geometry checks used by the phone replan.
                    val routes = engine.routes { request(includeWaypoints) }
                    return routes.filter { candidate ->
                        candidate.distanceMeters.isFinite() &&
                            candidate.distanceMeters > 0.0 &&
                            candidate.points.size >= 2 &&
                            candidate.points.all { it.isValid }
                    }
                }

                val routes = candidates(true)
                // Without a location-aware constraint a phone route can only be ranked by its endpoints.
                val endpointOnly = phoneRoute && !constraint.usesLocation
                val matchStart = System.nanoTime()
                // Matching runs off the caller's dispatcher and checks for cancellation between
                // candidates.
                val evaluated = withContext(Dispatchers.Default) {
                    routes.map { candidate ->
                        currentCoroutineContext().ensureActive()
                        EvaluatedRoute(
                            candidate,
                            constraint.match(candidate.points, !endpointOnly, !stepsOnly),
                            0.0
                        )
                    }
                }
                diagnostics.emit(
                    "match_evaluated",
                    "attempt" to providerAttempt,
                    "candidates" to evaluated.size,
                    "elapsed_ms" to (System.nanoTime() - matchStart) / 1_000_000L
                )
                if (evaluated.isEmpty()) {
                    diagnostics.emit("match_empty", "attempt" to providerAttempt)
                }
                // Endpoint-only phone routes return right away with the rankedEndpoints flag set,
                // skipping waypoint growth.
                if (endpointOnly) {
                    return RouteAttempt(evaluated.bestEndpointRoute(), waypoints.size, true)
                }
                if (phoneRoute && evaluated.isEmpty()) {
                    return RouteAttempt(null, waypoints.size)
                }
                // Example: a constraint startProgress of 1200 m and a candidate prefix of 800 m
                // raises maxProgress to 2000 m.
                if (policy.vehicleReferenceRequired && limit == WAYPOINT_LIMIT) {
                    for (result in evaluated) {
                        if (result.prefix > 0.0) {
                            maxProgress = max(
                                maxProgress,
                                constraint.startProgress + result.prefix
                            )
                        }
                    }
                }
                // The first accepted candidate in engine order wins, not the lowest-ranked one.
                val accepted = evaluated.firstOrNull { it.match.accepted }
                if (accepted != null) {
                    return RouteAttempt(accepted, waypoints.size)
                }
                // The backtrack comes from the lowest finite-ranked candidate that reports one.
                val startBacktrack = evaluated
                    .filter { result ->
                        result.match.startBacktrack != null &&
                            result.match.rank.isFinite()
                    }
                    .minByOrNull { it.match.rank }
                    ?.match
                    ?.startBacktrack
                // When the startup state accepts a start correction for the new location, the loop
                // restarts with the same waypoints and a new request.
                if (!stepsOnly && policy.vehicleReferenceRequired && startBacktrack != null) {
                    val location = latestLocation()
                    if (
                        location != null &&
                        startup.retryStartBacktrack(startBacktrack, requestLocation, location)
                    ) {
                        diagnostics.emit(
                            "match_start_correction",
                            "reverse_m" to startBacktrack.reverseMeters,
                            "advance_m" to startBacktrack.advanceMeters
                        )
                        continue
                    }
                }
                val refinement = refinementRoute(evaluated)
                // Keeps the last refinement geometry across iterations when this round yields
                // none.
                previousCandidate = refinement?.route?.points ?: previousCandidate
                // Refinement waypoints are tried first. If they do not increase the waypoint
                // count, the constraint's additional waypoints are tried instead. Only
                // vehicle-reference attempts below the limit grow.
                val next =
                    if (policy.vehicleReferenceRequired && waypoints.size < limit) {
                        withContext(Dispatchers.Default) {
                            val refined = constraint.refinement(previousCandidate, waypoints)
                                ?.let { addition -> constraint.filtered(waypoints + addition) }
                                ?: emptyList()
                            if (refined.size > waypoints.size) {
                                refined
                            } else {
                                constraint.additional(waypoints)
                                    ?.let { addition -> constraint.filtered(waypoints + addition) }
                                    ?: emptyList()
                            }
                        }
                    } else {
                        emptyList()
                    }
                // A new list is taken only if it is longer and still within the limit. Otherwise
                // the attempt falls through to its fallbacks.
                if (next.size > waypoints.size && next.size <= limit) {
                    waypoints = next
                    startup.retainWaypoints(target, waypoints)
                    continue
                }
                // Non-segmented full-route vehicle attempts settle for the best-effort candidate,
                // which may be null.
                if (!policy.segmentedNavigationEnabled && policy.vehicleReferenceRequired && limit == WAYPOINT_LIMIT) {
                    return RouteAttempt(bestEffortRoute(evaluated), waypoints.size)
                }
                // Without a vehicle reference, routes are fetched again with no waypoints and
                // ranked by endpoints.
                if (!policy.vehicleReferenceRequired) {
                    val fallbackRoutes = candidates(false)
                    val fallback = withContext(Dispatchers.Default) {
                        (
                            fallbackRoutes.map { candidate ->
                                currentCoroutineContext().ensureActive()
                                EvaluatedRoute(
                                    candidate,
                                    constraint.match(candidate.points, false, !phoneRoute),
                                    0.0
                                )
                            }
                        ).bestEndpointRoute()
                    }
                    return RouteAttempt(fallback, waypoints.size, true)
                }
                // Null here leads the caller to either the segment search or an error.
                return RouteAttempt(null, waypoints.size)
            }
        }

        // The full reference is tried first, with the full waypoint limit.
        val completeAttempt = attempt(referencePoints, WAYPOINT_LIMIT)
        val completeRoute = completeAttempt.candidate
        if (completeRoute != null) {
            currentCoroutineContext().ensureActive()
            engine.select(completeRoute.route)
            // Endpoint ranking takes precedence in the label over an accepted match.
            val selectedStrategy = when {
                completeAttempt.rankedEndpoints -> "endpoint_fallback"
                completeRoute.match.accepted -> "threshold_match"
                else -> "max_waypoint_best_effort"
            }
            return MatchedDashboardRoute(
                completeRoute.route,
                completeAttempt.waypointCount,
                providerAttempt,
                selectedStrategy,
                0,
                false,
                null,
                startSource,
                requestLocation,
                acceptedGpsRecoveryVersion
            )
        }
        // The segment search runs only if segmentation is on, the vehicle reference is required,
        // and the full attempt reached the waypoint limit.
        if (
            !policy.segmentedNavigationEnabled ||
            !policy.vehicleReferenceRequired ||
            completeAttempt.waypointCount < WAYPOINT_LIMIT
        ) {
            error(
                if (policy.vehicleReferenceRequired) {
                    "reference_route_unmatched"
                } else {
                    "route_calculation_failed"
                }
            )
        }
        // The full route could not be matched: search for a shorter segment the SDK can match.
        val startConstraint = BaiduRouteConstraint.create(
            referencePoints,
            latestLocation(),
            matchToleranceMeters
        ) ?: error("reference_route_invalid")
        val routeProgress = startConstraint.startProgress
        val routeRemaining = startConstraint.remaining.total
        // About one minute of driving ahead, kept between 450 m and 1500 m.
        val lookAheadMeters = max(
            450.0,
            min(1500.0, max(0.0, policy.speedMetersPerSecond) * 60.0 + 150.0)
        )
        // Example: at 10 m/s the look-ahead is 750 m. If candidates reached 3000 m past the
        // current progress, the first cut is 2250 m ahead.
        val passedMeters = max(0.0, maxProgress - routeProgress)
        // Otherwise half the remaining distance is used, clamped to 700–5000 m. For example, 4000
        // m remaining gives 2000 m, 20000 m gives 5000 m, and 1000 m gives 700 m.
        val initialMeters = if (passedMeters >= lookAheadMeters + 500.0) {
            passedMeters - lookAheadMeters
        } else {
            min(5000.0, max(700.0, routeRemaining * 0.5))
        }
        // end is an absolute progress along the reference, not a distance from the vehicle.
        var end = min(routeRemaining, initialMeters) + routeProgress
        // The smallest absolute end known to fail. It starts at the route's end.
        var sdkFailureEnd = routeProgress + routeRemaining
        // The largest end known to work, used as the lower bound of the search.
        var confirmedEnd = 0.0
        var terminalBoundaryFailed = false
        // Each probe rebuilds the constraint from the latest location, because the vehicle moves
        // between probes.
        for (probe in 1..SEGMENT_PROBE_LIMIT) {
            currentCoroutineContext().ensureActive()
            val currentConstraint = BaiduRouteConstraint.create(
                referencePoints,
                latestLocation(),
                matchToleranceMeters
            ) ?: error("reference_route_invalid")
            val currentStart = currentConstraint.startProgress
            // The desired length is measured from the vehicle's current progress, and the plan may
            // snap the cut back to a turn.
            val segmentCandidate = sdkSegmentPlan(
                currentConstraint.remaining.points,
                end - currentStart
            )
            val absoluteEnd = if (segmentCandidate != null) {
                currentStart + segmentCandidate.meters
            } else {
                end
            }
            // After a terminal failure, the single retry must land within 100 m of the confirmed
            // boundary. Otherwise the search aborts.
            if (
                terminalBoundaryFailed &&
                (segmentCandidate == null || abs(absoluteEnd - confirmedEnd) > 100.0)
            ) {
                error("segment_anchor_passed")
            }
            val segmentAttempt = if (segmentCandidate != null) {
                // Segment attempts use a limit of 1, so they never update maxProgress and never
                // take the best-effort branch.
                attempt(segmentCandidate.points, 1)
            } else {
                null
            }
            if (segmentAttempt?.candidate != null) {
                val boundary = requireNotNull(segmentCandidate)
                confirmedEnd = max(end, absoluteEnd)
                // The search stops on a success when the boundary is final, probes run out, or the
                // gap to the failing end is under 1500 m. For example, a confirmed end of 3000 m
                // and a failing end of 4200 m stops it.
                val endsSearch = terminalBoundaryFailed ||
                    boundary.isFinal ||
                    probe + 1 >= SEGMENT_PROBE_LIMIT ||
                    sdkFailureEnd - confirmedEnd < 1500.0
                if (endsSearch) {
                    var selected = segmentAttempt.candidate.route
                    // Drops steps marked as destination maneuvers or whose instruction contains
                    // either of the two fixed phrases, and removes destination maneuvers from the
                    // plan.
                    if (!boundary.isFinal) {
                        // An intermediate segment must not announce arrival.
                        val steps = selected.steps.filter { step ->
                            step.maneuverType != "destination" &&
                                step.instruction?.contains("\u76ee\u7684\u5730") != true &&
                                step.instruction?.contains("\u7ec8\u70b9") != true
                        }
                        val maneuvers = selected.maneuverPlan.filter { it.type != "destination" }
                        selected = selected.copy(steps = steps, maneuverPlan = maneuvers)
                    }
                    engine.select(selected)
                    return MatchedDashboardRoute(
                        selected,
                        segmentAttempt.waypointCount,
                        providerAttempt,
                        "segment_match",
                        policy.segmentIndex,
                        boundary.isFinal,
                        absoluteEnd,
                        startSource,
                        requestLocation,
                        acceptedGpsRecoveryVersion
                    )
                }
                // Moves the cut halfway toward the failing end. For example, 2000 m and 6000 m
                // give 4000 m.
                end = (confirmedEnd + sdkFailureEnd) * 0.5
            } else {
                if (terminalBoundaryFailed) {
                    error("segment_route_unmatched")
                }
                // A failed probe with no segment plan records end itself as failing.
                sdkFailureEnd = min(sdkFailureEnd, absoluteEnd)
                if (end > currentStart + 350.0) {
                    // The last probe, or a gap under 1200 m, triggers one retry at the same end,
                    // which must succeed.
                    if (probe + 1 >= SEGMENT_PROBE_LIMIT || sdkFailureEnd - end < 1200.0) {
                        confirmedEnd = end
                        terminalBoundaryFailed = true
                    } else {
                        val midpoint = (end + sdkFailureEnd) * 0.5
                        confirmedEnd = end
                        end = midpoint
                    }
                } else {
                    // Near the vehicle, the cut halves the span to the failing end. For example, a
                    // start of 1000 m and a failing end of 3000 m give 2000 m, while a failing end
                    // of 1800 m gives halves of 400 m and aborts.
                    val refinedEnd = currentStart + (sdkFailureEnd - currentStart) * 0.5
                    if (
                        refinedEnd - currentStart < 500.0 ||
                        sdkFailureEnd - refinedEnd < 500.0
                    ) {
                        error("segment_route_unmatched")
                    }
                    confirmedEnd = end
                    end = refinedEnd
                }
            }
        }
        // Reached when every probe has been used without selecting a segment.
        error("segment_route_unmatched")
    }

    companion object {
        const val SEGMENT_PROBE_LIMIT = 5
        const val WAYPOINT_LIMIT = 18
    }
}

/**
 * When both requirements are present, navigation takes priority and gives LIVE.
 */
fun dashboardRoutePlanningMode(requirements: Set<ThemeDataRequirement>): DashboardRoutePlanningMode? = when {
  ThemeDataRequirement.NAVIGATION in requirements -> DashboardRoutePlanningMode.LIVE
  ThemeDataRequirement.NAVIGATION_STEPS in requirements -> DashboardRoutePlanningMode.STEPS_ONLY
  else -> null
}

/**
 * Steps-only planning needs only a ready server. Live planning also needs the following phase and
 * accurate GPS.
 */
fun dashboardRouteCanPlan(
  mode: DashboardRoutePlanningMode?,
  serverReady: Boolean,
  phase: DashboardNavigationPhase?,
  accurateGps: Boolean
): Boolean = serverReady && when (mode) {
  DashboardRoutePlanningMode.STEPS_ONLY -> true
  DashboardRoutePlanningMode.LIVE -> phase == DashboardNavigationPhase.FOLLOWING && accurateGps
  null -> false
}

/**
 * Accepts either provider tag, case-insensitively, only with valid GCJ-02 geometry.
 */
fun isDomesticPhoneDrivingRoute(route: DrivingRouteCandidate): Boolean =
  (route.provider.equals("baidu", ignoreCase = true) || route.provider.equals("amap", ignoreCase = true)) &&
    route.hasValidGcj02Geometry()

/**
 * The final check rejects lines whose points all share the first point's coordinates.
 */
internal fun DrivingRouteCandidate.hasValidGcj02Geometry(): Boolean =
  coordinateSystem == CoordinateSystem.GCJ02 &&
    points.size >= 2 &&
    points.all { point -> point.isValid && point.system == CoordinateSystem.GCJ02 } &&
    points.any { point -> point.latitude != points.first().latitude || point.longitude != points.first().longitude }

/**
 * Candidates that need a start backtrack or have an infinite rank are excluded. The result is null
 * when none remain.
 */
internal fun List<EvaluatedRoute>.bestEndpointRoute(): EvaluatedRoute? =
  filter { item -> item.match.startBacktrack == null && item.match.rank.isFinite() }
    .minByOrNull { item -> item.match.rank }

// Start from the lowest-ranked route, then move on to any route whose prefix lies more than 50 m
// past the current selection, or within 50 m of it with a lower rank
internal fun refinementRoute(evaluated: List<EvaluatedRoute>): EvaluatedRoute? {
  var selected = evaluated.minByOrNull { it.match.rank }
  // Starting at zero means the first item with a prefix over 50 m replaces the lowest-rank
  // default. Example: prefixes 30 (rank 1), 120 (rank 5) and 150 (rank 2) pick 120, then 150.
  var selectedPrefix = 0.0
  var selectedRank = Double.POSITIVE_INFINITY
  evaluated.forEach { item ->
    if (item.prefix > selectedPrefix + 50 ||
      (item.prefix > 0 && abs(item.prefix - selectedPrefix) <= 50 && item.match.rank < selectedRank)
    ) {
      selectedPrefix = item.prefix
      selectedRank = item.match.rank
      selected = item
    }
  }
  return selected
}

/**
 * Keeps candidates that need no backtrack, end within 100 m of the target, and have a finite rank.
 * Returns the lowest-ranked one, or null.
 */
internal fun bestEffortRoute(evaluated: List<EvaluatedRoute>) = evaluated
    .filter {
      it.match.startBacktrack == null &&
        it.match.endDistance.isFinite() &&
        it.match.endDistance <= 100 &&
        it.match.rank.isFinite()
    }
    .minByOrNull { it.match.rank }

/**
 * Cuts the polyline near desiredMeters, favouring turn points. It returns null for fewer than two
 * points, a line shorter than 50 m, or when no cut point qualifies.
 */
internal fun sdkSegmentPlan(points: List<MapCoordinate>, desiredMeters: Double): SegmentPlan? {
  if (points.size < 2) return null
  val line = RouteLine(points)
  val total = line.total
  if (total < 50) return null
  // Example: a 5000 m line with 4800 m desired keeps the whole route, because 4800 ≥ 4700.
  val appendFullRoute = total <= 1_500 || desiredMeters >= total - 300
  // 默认截到路由终点
  var end = points.lastIndex
  if (!appendFullRoute) {
    // 评分最佳转弯点：距 desiredMeters 回退不超过 500m，转角越小、距离越近越好
    var bestScore = Double.POSITIVE_INFINITY
    for (index in 1 until points.lastIndex) {
      val distance = line.lengths[index]
      // Example: a point 100 m short with a 0.2 rad turn scores 150, which beats a point 20 m
      // short with a 1.0 rad turn at 270.
      if (distance < 500 || total - distance < 350 || distance > desiredMeters || desiredMeters - distance > 500) continue
      val a = points[index - 1]
      val b = points[index]
      val c = points[index + 1]
      // Scales longitude differences by the cosine of latitude, so the heading angles use
      // comparable axes.
      val k = cos(b.latitude * PI / 180)
      val inbound = atan2(b.latitude - a.latitude, (b.longitude - a.longitude) * k)
      val delta = atan2(c.latitude - b.latitude, (c.longitude - b.longitude) * k) - inbound
      // Wraps the heading change into the range from −π to π before taking its size, so the turn
      // lies between 0 and π.
      val turn = abs(atan2(sin(delta), cos(delta)))
      val score = abs(distance - desiredMeters) + turn * 250
      if (score < bestScore) {
        bestScore = score
        end = index
      }
    }
    // 未找到转弯点时窗口放宽到 2000m，取最后一个符合条件的点
    if (end == points.lastIndex) {
      for (index in 1 until points.lastIndex) {
        val distance = line.lengths[index]
        if (distance >= 500 && total - distance >= 350 && distance <= desiredMeters && desiredMeters - distance <= 2_000) {
          end = index
        }
      }
    }
    // No qualifying index leaves the end at the last point. The caller then treats the probe as a
    // failure at its own end.
    if (end == points.lastIndex) return null
  }
  // The kept prefix includes the cut point. The length passed is the distance along the line to
  // that point.
  return SegmentPlan(points.take(end + 1), appendFullRoute, line.lengths[end])
}
