/*
 * Holds turn-by-turn guidance for one matched dashboard route and turns raw guidance events into
 * what the dashboard shows: next maneuver, traffic bar, phone ETA summary, speed limits, markers
 * and heading/position. A caller installs a route with setRoute, may merge extra steps with
 * enrich, then feeds events to accept; the query methods read the shared fields and return null or
 * empty while the road is unmatched or a reroute is pending. Once a Rerouting, Rerouted, Ended or
 * Failed event sets recovering, only setRoute clears it. The top-level functions merge route steps
 * into the maneuver plan and choose between the live maneuver and a plan maneuver, using monotonic
 * route progress.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.DrivingRouteCandidate
import com.telnovel.tesla.model.DrivingRouteStep
import com.telnovel.tesla.model.IntervalSpeedSnapshot
import com.telnovel.tesla.model.LaneGuidanceSnapshot
import com.telnovel.tesla.model.ManeuverSnapshot
import com.telnovel.tesla.model.NavigationHeadingSnapshot
import com.telnovel.tesla.model.NavigationPositionSnapshot
import com.telnovel.tesla.model.NavigationRoadMarker
import com.telnovel.tesla.model.NavigationRoadMarkerKind
import com.telnovel.tesla.model.NavigationSnapshot
import com.telnovel.tesla.model.NavigationTrafficSection
import com.telnovel.tesla.model.NavigationTrafficSnapshot
import com.telnovel.tesla.model.RoadSpeedLimitSnapshot
import com.telnovel.tesla.model.RouteManeuver
import com.telnovel.tesla.model.RouteTrafficSnapshot

import java.time.Duration
import java.time.Instant

import kotlin.math.abs
import kotlin.math.max

/**
 * Guidance state for the currently matched dashboard route. Incoming guidance events are
 * filtered while rerouting or while the vehicle is not on the matched road.
 */
internal class DashboardGuidanceState {
    /**
     * Null until setRoute; traffic, phone summary and segment-advance queries bail out while it is
     * null.
     */
    private var route: MatchedDashboardRoute? = null
    private var roadMatched = true
    /**
     * Set by any recovery event and cleared only in setRoute, so a new route must be installed
     * before guidance resumes.
     */
    private var recovering = false
    /**
     * LinkedHashMap keeps kinds in first-seen order, which roadMarkers preserves when flattening;
     * a later event for a kind replaces only that kind's list.
     */
    private var markers: LinkedHashMap<NavigationRoadMarkerKind, List<NavigationRoadMarker>> = linkedMapOf()
    /**
     * Kept sorted by routeMeters because detailPlanWithSteps returns a sorted list, which the
     * first-match searches below rely on.
     */
    private var plan: List<RouteManeuver> = emptyList()
    private var live: ManeuverSnapshot? = null
    /**
     * Route meters where the current straight or continue live maneuver ends, computed as progress
     * plus its remaining distance.
     */
    private var liveSegmentEnd: Double? = null
    /**
     * First valid remaining distance seen since setRoute; shouldAdvanceSegment measures distance
     * travelled against it.
     */
    private var initialRemaining: Double? = null
    /**
     * Completed route meters; only read when progressValid is true, and never decreases between
     * setRoute calls.
     */
    private var progress: Double? = null
    private var progressValid = false
    var remaining: Double? = null
        private set
    /**
     * trafficBase comes from the route's own conditions, traffic is trafficBase after live Traffic
     * updates, and displayTraffic is traffic trimmed to the current remaining distance.
     */
    private var trafficBase: RouteTrafficSnapshot? = null
    private var traffic: RouteTrafficSnapshot? = null
    private var displayTraffic: RouteTrafficSnapshot? = null
    private var trafficSections: List<NavigationTrafficSection> = emptyList()
    /**
     * Set only from Remaining events while the road is matched; navigationTraffic derives
     * travelled meters from it.
     */
    private var trafficRemaining: Double? = null
    private var phoneSummary: NavigationSnapshot? = null
    private var roadName: String? = null
    private var limit: RoadSpeedLimitSnapshot? = null
    private var interval: IntervalSpeedSnapshot? = null
    var lanes: LaneGuidanceSnapshot? = null
        private set
    var junctionFilePath: String? = null
        private set
    var heading: NavigationHeadingSnapshot? = null
        private set
    var position: NavigationPositionSnapshot? = null
        private set

    fun setRoute(value: MatchedDashboardRoute) {
        markers.clear()
        route = value
        // The route's own steps are merged onto its maneuver plan so step icons and distances line
        // up with maneuvers.
        plan = detailPlanWithSteps(value.route.maneuverPlan, value.route.steps)
        live = null
        liveSegmentEnd = null
        progress = null
        progressValid = false
        roadMatched = true
        recovering = false
        remaining = null
        initialRemaining = null
        // All three traffic views start from the same base so traffic shows before any live
        // Traffic event arrives.
        val base = dashboardRouteTrafficBase(
            points = value.route.points,
            conditions = value.route.roadConditions,
            routeMeters = value.route.distanceMeters,
        )
        trafficBase = base
        traffic = base
        displayTraffic = base
        trafficSections = dashboardNavigationTrafficSections(base)
        trafficRemaining = null
        phoneSummary = null
        clearArtworkAndLimit()
        roadName = null
    }

    fun enrich(value: DrivingRouteCandidate) {
        // Re-merges onto the already merged plan; if any step has a missing, negative or
        // non-finite distance, the plan stays unchanged.
        plan = detailPlanWithSteps(plan, value.steps)
    }

    fun accept(event: DashboardGuidanceEvent) {
        // While recovering, every other event is dropped; recovery events still pass and clear
        // state again.
        if (recovering &&
            event !is DashboardGuidanceEvent.Rerouting &&
            event !is DashboardGuidanceEvent.Rerouted &&
            event !is DashboardGuidanceEvent.Ended &&
            event !is DashboardGuidanceEvent.Failed
        ) return
        // Off the matched road, speed limit, interval speed, lane and junction events are ignored
        // so stale artwork is not shown.
        if (!roadMatched && event.requiresMatchedRoad()) return
        when (event) {
            DashboardGuidanceEvent.Started -> Unit
            is DashboardGuidanceEvent.RoadContext -> {
                roadMatched = event.matched
                // Runs for matched and unmatched contexts alike, so any road-context event drops
                // the live maneuver, lanes, junction, limits, heading and position.
                clearLiveForSuspectedWrongRoad()
                if (!roadMatched) {
                    trafficRemaining = null
                    phoneSummary = null
                }
            }
            DashboardGuidanceEvent.Rerouting,
            DashboardGuidanceEvent.Rerouted,
            is DashboardGuidanceEvent.Ended,
            is DashboardGuidanceEvent.Failed,
            -> {
                recovering = true
                markers.clear()
                clearLiveForSuspectedWrongRoad()
            }
            is DashboardGuidanceEvent.Remaining -> {
                val previous = remaining
                // Trimming is redone only when the distance changes, saving work on repeated
                // samples.
                if (previous != event.meters) {
                    displayTraffic = dashboardRouteTrafficWithRemaining(traffic, event.meters)
                }
                remaining = event.meters
                if (roadMatched) {
                    // Negative or non-finite distances become null, which later makes
                    // traveledMeters null.
                    trafficRemaining = event.meters.takeIf { it.isFinite() && it >= 0.0 }
                    updatePhoneSummary(event)
                }
                val total = route?.route?.distanceMeters
                // Example: total 10_000 and remaining 10_015 is still valid thanks to the 20 m
                // tolerance, giving progress max(0, -15) = 0.
                progressValid = roadMatched && !recovering && validDashboardProgress(total, event.meters)
                if (progressValid) {
                    progress = monotonicDashboardProgress(total, event.meters, progress)
                    // Covers a straight live maneuver that arrived before any valid progress
                    // existed, so its end is fixed on the first usable sample.
                    if (liveSegmentEnd == null) liveSegmentEnd = liveDashboardSegmentEnd(live, progress)
                }
                if (initialRemaining == null && progressValid) initialRemaining = event.meters
            }
            is DashboardGuidanceEvent.Maneuver -> {
                // A maneuver that is neither actionable nor straight, or has a bad distance,
                // becomes null, which makes maneuver fall back to the plan.
                val value = event.value?.takeIf {
                    it.remainingMeters.isFinite() &&
                        it.remainingMeters >= 0.0 &&
                        (
                            actionableRouteManeuver(it.type) ||
                                straightDashboardManeuver(it.type)
                            )
                }
                // Computed from the previous live value before live is overwritten, because it
                // compares the old and new maneuver.
                liveSegmentEnd = updatedDashboardSegmentEnd(
                    live = value,
                    currentLive = live,
                    currentSegmentEndMeters = liveSegmentEnd,
                    progressMeters = progress.takeIf { progressValid },
                )
                live = value
            }
            is DashboardGuidanceEvent.RoadName -> {
                val old = roadName
                roadName = event.name
                // A changed or blank road name drops the speed limit, since the old limit belonged
                // to the previous road.
                if (old != event.name || event.name.isNullOrBlank()) limit = null
            }
            is DashboardGuidanceEvent.RoadMarkers -> markers[event.kind] = event.items.filter {
                it.kind == event.kind &&
                    it.coordinate.isValid &&
                    (it.coordinate.latitude != 0.0 || it.coordinate.longitude != 0.0)
            }.map { marker ->
                marker.copy(
                    speedLimitKilometersPerHour = marker.speedLimitKilometersPerHour
                        ?.takeIf { it in 1..300 },
                )
            }
                .distinct()
            is DashboardGuidanceEvent.SpeedLimit -> limit = event.kilometersPerHour
                ?.takeIf { it in 0..300 }
                ?.let {
                    // Only speeds in 0..300 build a snapshot, so 0 is kept; null or out-of-range
                    // input clears the limit, and capturedAt feeds the 15 s age check in
                    // speedLimit.
                    RoadSpeedLimitSnapshot(
                        kilometersPerHour = it,
                        source = "baidu_navigation",
                        updatedAt = event.capturedAt,
                        valid = true,
                    )
                }
            is DashboardGuidanceEvent.IntervalSpeed -> interval =
                event.takeIf {
                    // Out-of-range speeds or a negative remaining distance clear the interval; a
                    // negative average is kept as null instead.
                    it.kilometersPerHour in 1..300 && it.remainingMeters >= 0
                }
                    ?.let {
                        IntervalSpeedSnapshot(
                            kilometersPerHour = it.kilometersPerHour,
                            averageKilometersPerHour = it.averageKilometersPerHour
                                ?.takeIf { average -> average >= 0 },
                            remainingMeters = it.remainingMeters,
                            source = "baidu_navigation",
                            updatedAt = it.capturedAt,
                            valid = true,
                        )
                    }
            DashboardGuidanceEvent.IntervalSpeedHidden -> interval = null
            is DashboardGuidanceEvent.Lanes -> lanes = event.value
            is DashboardGuidanceEvent.Junction -> junctionFilePath = event.filePath
            // Non-finite headings leave the last heading in place.
            is DashboardGuidanceEvent.Heading -> if (roadMatched && !recovering) {
                event.degrees.takeIf { it.isFinite() }?.let {
                    // Normalizes into 0 until 360: -90 gives ((-90 % 360) + 360) % 360 = 270, and
                    // 725 gives 5.
                    heading = NavigationHeadingSnapshot(
                        degrees = ((it % 360.0) + 360.0) % 360.0,
                        updatedAt = event.capturedAt,
                    )
                }
            }
            // Invalid coordinates leave the last position in place.
            is DashboardGuidanceEvent.Position -> if (roadMatched && !recovering) {
                event.coordinate.takeIf { it.isValid }?.let {
                    position = NavigationPositionSnapshot(
                        coordinate = it,
                        updatedAt = event.capturedAt,
                    )
                }
            }
            is DashboardGuidanceEvent.Traffic -> if (!recovering) {
                // Rebuilt from trafficBase each time rather than from the previous traffic, then
                // trimmed to the latest remaining distance.
                traffic = dashboardRouteTrafficUpdate(
                    base = trafficBase,
                    items = event.items,
                )
                displayTraffic = dashboardRouteTrafficWithRemaining(traffic, remaining)
                trafficSections = dashboardNavigationTrafficSections(traffic)
            }
        }
    }

    fun routeTraffic(): RouteTrafficSnapshot? = displayTraffic?.takeUnless { recovering }

    fun navigationTraffic(): NavigationTrafficSnapshot? = if (
        roadMatched && !recovering
    ) {
        val matched = route ?: return null
        // Example: sections ending at 12_000 with trafficRemaining 4_500 give traveled 7_500; a
        // remaining of 13_000 exceeds the total and gives null.
        val totalDistance = trafficSections.lastOrNull()?.endMeters ?: return null
        val consumed = trafficRemaining
            ?.takeIf { it <= totalDistance }
            ?.let { totalDistance - it }
        NavigationTrafficSnapshot(
            totalMeters = totalDistance,
            traveledMeters = consumed,
            segmented = matched.segmentIndex > 0 || !matched.segmentIsFinal,
            sections = trafficSections,
        )
    } else null

    fun phoneSummary(destination: String): NavigationSnapshot? = if (
        roadMatched && !recovering
    ) {
        // The stored summary carries no destination; each call stamps the caller's.
        phoneSummary?.copy(destination = destination)
    } else null

    private fun updatePhoneSummary(event: DashboardGuidanceEvent.Remaining) {
        // Non-final segments return without touching the summary, so a previous summary stays in
        // place.
        val matched = route?.takeIf { it.segmentIsFinal } ?: return
        val sampledAt = event.capturedAt
        val seconds = event.seconds
        // Missing time, non-finite or out-of-Int-range seconds, or bad meters clear the summary.
        if (
            sampledAt == null ||
            seconds == null ||
            !seconds.isFinite() ||
            seconds !in 0.0..Int.MAX_VALUE.toDouble() ||
            !event.meters.isFinite() ||
            event.meters < 0.0
        ) {
            phoneSummary = null
            return
        }
        val totalDistance = matched.route.distanceMeters
        // Progress toward the destination is only meaningful when segment 0 is also final, so the
        // route spans the whole trip: 20_000 total with 5_000 remaining gives 0.75.
        val destinationProgress = matched.takeIf { it.segmentIndex == 0 }
            ?.takeIf {
                totalDistance.isFinite() &&
                    totalDistance > 0.0 &&
                    event.meters <= totalDistance
            }
            ?.let { 1.0 - event.meters / totalDistance }
        // While remaining seconds repeat, the earlier arrival time is kept so it does not drift
        // with each sample; otherwise arrival is sample time plus seconds, e.g. t + 600 s.
        val updatedAt = phoneSummary?.arrivalAt
            ?.takeIf { phoneSummary?.remainingSeconds == seconds }
            ?: sampledAt.plusMillis((seconds * 1_000.0).toLong())
        phoneSummary = NavigationSnapshot(
            true,
            "phone",
            "",
            event.meters,
            seconds,
            null,
            updatedAt,
            destinationProgress,
        )
    }

    fun roadMarkers(): List<NavigationRoadMarker> = if (
        roadMatched && !recovering
    ) {
        markers.values.flatten()
    } else emptyList()

    /**
     * Unlike routeTraffic, this returns traffic without the remaining-distance trimming.
     */
    fun routeTrafficBase(): RouteTrafficSnapshot? = traffic?.takeUnless { recovering }

    fun speedLimit(now: Instant): RoadSpeedLimitSnapshot? {
        val current = limit ?: return null
        if (!roadMatched || recovering) return null
        val updatedAt = current.updatedAt ?: return null
        val ageMilliseconds = Duration.between(updatedAt, now).toMillis()
        // Only limits 0 to 15 s old are returned; a timestamp after now gives a negative age and
        // is rejected too.
        return current.takeIf { ageMilliseconds in 0..15_000 }
    }

    fun intervalSpeed(now: Instant): IntervalSpeedSnapshot? {
        val current = interval ?: return null
        if (!roadMatched || recovering) return null
        val ageMilliseconds =
            Duration.between(current.updatedAt, now).toMillis()
        return current.takeIf { ageMilliseconds in 0..15_000 }
    }

    fun maneuver(locationUsable: Boolean): ManeuverSnapshot? = if (
        locationUsable && roadMatched && !recovering
    ) {
        // The live maneuver wins when actionable; otherwise the plan decides, using progress only
        // while it is valid.
        resolvedDashboardManeuver(
            live,
            plan,
            progress.takeIf { progressValid },
            liveSegmentEnd,
        ).takeIf { current ->
            val matched = route ?: return@takeIf true
            // On a non-final segment a destination maneuver or instruction marks the segment end,
            // not arrival, so the result becomes null.
            if (matched.segmentIsFinal) return@takeIf true
            current?.type != "destination" &&
                current?.instruction?.contains("目的地") != true &&
                current?.instruction?.contains("终点") != true
        }
    } else null

    fun shouldAdvanceSegment(speedMetersPerSecond: Double, accurateGps: Boolean): Boolean {
        val matched = route ?: return false
        if (matched.segmentIsFinal || !accurateGps || !roadMatched || recovering) return false
        val distance = remaining?.takeIf { it.isFinite() && it >= 0.0 } ?: return false
        val start = initialRemaining ?: return false
        // Requires having travelled at least min(150, 20% of start): with start 600 that is 120 m.
        if (start - distance < minOf(150.0, start * 0.2)) return false
        // Trigger is 150 m plus one minute at current speed, clamped to 350..1500: 20 m/s gives
        // 1350, standstill 350, 30 m/s 1500.
        val trigger = maxOf(
            350.0,
            minOf(
                1_500.0,
                150.0 + max(0.0, speedMetersPerSecond) * 60.0,
            ),
        )
        // Last non-destination maneuver that is actionable or straight; reaching it within 1800 m
        // also advances.
        val endingIndex = plan.lastOrNull {
            it.type != "destination" &&
                (actionableRouteManeuver(it.type) || it.type == "straight")
        }?.index
        val currentIndex = maneuver(true)?.stepIndex
        return (
            endingIndex != null &&
                currentIndex != null &&
                currentIndex >= endingIndex &&
                distance <= 1_800.0
            ) ||
            distance <= trigger
    }

    private fun clearArtworkAndLimit() {
        lanes = null
        junctionFilePath = null
        limit = null
        interval = null
        heading = null
        position = null
    }

    private fun clearLiveForSuspectedWrongRoad() {
        live = null
        liveSegmentEnd = null
        progressValid = false
        clearArtworkAndLimit()
    }

    /**
     * Used by accept to drop these event types while the road is unmatched.
     */
    private fun DashboardGuidanceEvent.requiresMatchedRoad(): Boolean =
        this is DashboardGuidanceEvent.SpeedLimit ||
            this is DashboardGuidanceEvent.IntervalSpeed ||
            this is DashboardGuidanceEvent.Lanes ||
            this is DashboardGuidanceEvent.Junction
}

/**
 * Walks steps accumulating distance and pairs each cumulative point with a plan maneuver within 1
 * m: steps 300 and 200 match a maneuver at 499.5. Matched maneuvers take the step's icon and, for
 * osm_overpass steps, its road; unmatched osm_overpass steps become new maneuvers, other unmatched
 * steps are skipped, unmatched maneuvers stay. One bad step distance returns the original list.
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
    // Updated maneuvers were appended at the end, so re-sorting restores route order.
    return remaining.sortedBy { maneuver -> maneuver.routeMeters }
}

/**
 * Picks the first actionable plan maneuver more than 2 m ahead: progress 1000 with entries at
 * 1001.5 and 1300 yields 1300, 300 m away.
 */
internal fun detailDashboardManeuver(
    plan: List<RouteManeuver>,
    progressMeters: Double?,
): ManeuverSnapshot? {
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

/**
 * Example: progress 2000 with a straight maneuver 800 m long ends the segment at 2800.
 */
internal fun liveDashboardSegmentEnd(
    live: ManeuverSnapshot?,
    progressMeters: Double?,
): Double? {
    if (live == null || !straightDashboardManeuver(live.type)) return null
    if (!live.remainingMeters.isFinite() || live.remainingMeters < 0.0) return null
    val progress = progressMeters?.takeIf { it.isFinite() && it >= 0.0 } ?: return null
    return progress + live.remainingMeters
}

/**
 * Keeps the stored end while the same straight maneuver repeats with an identical distance and
 * progress has not passed the end by over 20 m; otherwise recomputes from current progress.
 */
internal fun updatedDashboardSegmentEnd(
    live: ManeuverSnapshot?,
    currentLive: ManeuverSnapshot?,
    currentSegmentEndMeters: Double?,
    progressMeters: Double?,
): Double? {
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

/**
 * Finds the first actionable maneuver at or after the straight segment's end (20 m slack) and not
 * more than 20 m behind progress. With end 2800 and progress 2000, an entry at 2790 qualifies with
 * 790 m remaining.
 */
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

/**
 * A straight live maneuver does not fall back to the plain plan search; if nothing follows the
 * segment, the result is null. Invalid or other live maneuvers fall through to the plan.
 */
internal fun resolvedDashboardManeuver(
    live: ManeuverSnapshot?,
    plan: List<RouteManeuver>,
    progressMeters: Double?,
    topStraightEndMeters: Double? = null,
): ManeuverSnapshot? {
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
 * Null, zero or non-finite totals are invalid, as are remaining distances more than 20 m past the
 * total.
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
 * Example: total 10_000 and remaining 6_000 give 4_000; a later remaining of 6_200 keeps 4_000.
 * Invalid input returns the previous value unchanged.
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
