/*
 * Runs one simulated navigation session through its phases and publishes a fresh ThemeDataSnapshot
 * on every change. A session moves from IDLE to PLANNING on begin, takes routes through select,
 * and becomes RUNNING only after started. It then ends as FINISHED, FAILED or IDLE through finish,
 * fail or stop. Every mutator first checks the current phase and silently ignores calls that don't
 * fit it. It then updates private fields and the shared DashboardGuidanceState, and calls refresh,
 * which rebuilds the whole snapshot from those fields. Ending a session always goes through clear,
 * which drops the route and the per-session values and sends an Ended event to guidance.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.DashboardNavigationPhase
import com.telnovel.tesla.model.DrivingRouteCandidate
import com.telnovel.tesla.model.NavigationMapSnapshot
import com.telnovel.tesla.model.NavigationPositionSnapshot
import com.telnovel.tesla.model.NavigationSimulationPhase
import com.telnovel.tesla.model.NavigationSimulationSnapshot
import com.telnovel.tesla.model.NavigationSnapshot
import com.telnovel.tesla.model.PresentationSource
import com.telnovel.tesla.model.ThemeDataSnapshot

import java.time.Duration
import java.time.Instant

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Holds the lifecycle of one route-planning navigation simulation. */
class DashboardNavigationSimulationState {
    private val guidance = DashboardGuidanceState()
    /**
     * The initial value already reports an IDLE simulation with an empty summary, so collectors
     * see a valid state before begin is ever called.
     */
    private val mutableSnapshot = MutableStateFlow(
        emptyLiveSnapshot(Instant.EPOCH).copy(
            presentationSource = PresentationSource.SDK_SIMULATION,
            navigationSimulation = NavigationSimulationSnapshot(
                phase = NavigationSimulationPhase.IDLE,
                summary = emptySummary(),
                message = "选择路线后开始模拟导航",
            ),
        ),
    )

    val themeData: StateFlow<ThemeDataSnapshot> = mutableSnapshot.asStateFlow()

    /**
     * Incremented once per begin and embedded in the map sessionId as "sdk_simulator:N", so each
     * session gets a distinct map session.
     */
    private var generation = 0L
    private var destination = ""
    private var phase = NavigationSimulationPhase.IDLE
    private var message = "选择路线后开始模拟导航"
    private var route: DrivingRouteCandidate? = null
    private var summary = emptySummary()
    private var summaryAt: Instant? = null
    private var hasReceivedPosition = false
    private var speed: Double? = null
    private var speedAt: Instant? = null
    private var acceleration: Double? = null

    /**
     * Clearing first means a route, speed or guidance state left over from an earlier session
     * cannot reach the new one.
     */
    fun begin(destinationName: String, now: Instant) {
        clear()
        generation += 1
        destination = destinationName
        phase = NavigationSimulationPhase.PLANNING
        message = "正在规划模拟路线…"
        refresh(now)
    }

    fun select(value: DrivingRouteCandidate, now: Instant) {
        // Only accepted while PLANNING, and it can be called again to replace the chosen route
        // before started.
        if (phase != NavigationSimulationPhase.PLANNING) return
        route = value
        guidance.setRoute(MatchedDashboardRoute(value, waypointCount = 0, attempts = 1))
        refresh(now)
    }

    fun started(now: Instant) {
        // Starting without a selected route is ignored, so RUNNING always has a route to draw.
        if (phase != NavigationSimulationPhase.PLANNING || route == null) return
        phase = NavigationSimulationPhase.RUNNING
        message = "模拟导航中"
        refresh(now)
    }

    fun accept(event: DashboardGuidanceEvent, now: Instant) {
        if (!runningOrPaused()) return
        when (event) {
            is DashboardGuidanceEvent.Ended -> finish(event.arrived, now)
            is DashboardGuidanceEvent.Failed -> fail(event.reason, now)
            // The simulated route is fixed, so any reroute ends the session as FAILED instead of
            // following a new path.
            DashboardGuidanceEvent.Rerouting,
            DashboardGuidanceEvent.Rerouted,
            -> fail("模拟路线发生变化，请停止后重试", now)
            else -> if (phase == NavigationSimulationPhase.PAUSED) return else {
                guidance.accept(event)
                guidance.position?.let { hasReceivedPosition = true }
                refresh(now)
            }
        }
    }

    fun enrich(value: DrivingRouteCandidate, now: Instant) {
        // Applies only to the route already selected (same id) and only while running or paused;
        // other candidates are ignored.
        if (route?.id != value.id || !runningOrPaused()) return
        route = value
        guidance.enrich(value)
        refresh(now)
    }

    fun updateSpeed(kilometersPerHour: Double, now: Instant) {
        // Speeds arrive only while RUNNING and must be finite values in 0 to 350 km/h; anything
        // else is dropped without touching the stored speed.
        if (phase != NavigationSimulationPhase.RUNNING ||
            !kilometersPerHour.isFinite() || kilometersPerHour !in 0.0..350.0
        ) {
            return
        }
        val previous = speed
        val duration = speedAt?.let {
            Duration.between(it, now).toMillis() / 1000.0
        }
        // Converts the km/h change to m/s per second. For example, 36 to 54 km/h over 1 s gives 18
        // / 3.6 / 1 = 5 m/s². Gaps of 0.05 s or less, 5 s or more, or with no earlier sample give
        // 0.0, and the result is clamped to ±10.
        acceleration = if (previous != null && duration != null && duration > 0.05 && duration < 5.0) {
            ((kilometersPerHour - previous) / 3.6 / duration).coerceIn(-10.0, 10.0)
        } else {
            0.0
        }
        speed = kilometersPerHour
        speedAt = now
        refresh(now)
    }

    fun updateRemaining(meters: Int, seconds: Int, now: Instant) {
        if (phase != NavigationSimulationPhase.RUNNING) return
        summaryAt = now
        // Negative meters or seconds give an empty summary. Otherwise the arrival time is now plus
        // the seconds, and progress is only computed when the route has a positive distance.
        summary = if (meters >= 0 && seconds >= 0) {
            NavigationSnapshot(
                true,
                "baidu_debug_simulator",
                destination,
                meters.toDouble(),
                seconds.toDouble(),
                null,
                now.plusSeconds(seconds.toLong()),
                route?.distanceMeters
                    ?.takeIf { it > 0 }
                    ?.let { (1.0 - meters / it).coerceIn(0.0, 1.0) },
            )
        } else {
            emptySummary()
        }
        refresh(now)
    }

    fun setPaused(paused: Boolean, now: Instant) {
        if (!runningOrPaused()) return
        // Works in both directions, so pausing while paused or resuming while running only
        // refreshes the message.
        phase = if (paused) NavigationSimulationPhase.PAUSED else NavigationSimulationPhase.RUNNING
        message = if (paused) "模拟导航已暂停" else "模拟导航中"
        // Dropping speedAt means the first speed after a resume has no earlier sample, so its
        // acceleration is 0.0 instead of spanning the pause.
        speedAt = null
        acceleration = null
        // Interval speed is hidden as soon as the pause starts; refresh also reports no interval
        // speed outside RUNNING.
        if (paused) guidance.accept(DashboardGuidanceEvent.IntervalSpeedHidden)
        refresh(now)
    }

    /**
     * Unlike fail and finish, this returns to IDLE, so a new begin can start without an error
     * being shown.
     */
    fun stop(now: Instant) {
        clear()
        phase = NavigationSimulationPhase.IDLE
        message = "模拟导航已停止"
        refresh(now)
    }

    fun fail(reason: String, now: Instant) {
        clear()
        phase = NavigationSimulationPhase.FAILED
        message = reason
        refresh(now)
    }

    private fun finish(arrived: Boolean, now: Instant) {
        clear()
        phase = NavigationSimulationPhase.FINISHED
        message = if (arrived) "模拟已到达$destination" else "模拟导航已结束"
        refresh(now)
    }

    private fun runningOrPaused() =
        phase == NavigationSimulationPhase.RUNNING || phase == NavigationSimulationPhase.PAUSED

    /**
     * Resets only per-session data. Callers set phase and message afterwards, and destination and
     * generation are kept.
     */
    private fun clear() {
        route = null
        guidance.accept(DashboardGuidanceEvent.Ended(false))
        speed = null
        speedAt = null
        acceleration = null
        summaryAt = null
        hasReceivedPosition = false
        summary = emptySummary()
    }

    /**
     * A summary updated at 10:00:00 is hidden by a refresh at 10:00:16, and a timestamp in the
     * future (negative duration) is hidden as well.
     */
    fun refresh(now: Instant) {
        val active = runningOrPaused()
        val currentRoute = route?.takeIf { active }
        val position = guidance.position?.takeIf { active }
        // The remaining-distance summary is only shown for 15 seconds after its last update.
        val visibleSummary = summaryAt
            ?.let { Duration.between(it, now).toMillis() in 0..15_000L }
            ?: false
        val currentSummary = if (active && visibleSummary) summary else emptySummary()
        // Built from emptyLiveSnapshot each time, so any field not set here goes back to its empty
        // value. When paused, speed is reported as 0.0 while the last real speed stays stored.
        mutableSnapshot.value = emptyLiveSnapshot(now).copy(
            presentationSource = PresentationSource.SDK_SIMULATION,
            speedKilometersPerHour = if (phase == NavigationSimulationPhase.PAUSED) 0.0 else speed,
            accelerationMetersPerSecondSquared = acceleration,
            speedUpdatedAt = speedAt,
            intervalSpeed = if (phase == NavigationSimulationPhase.RUNNING) {
                guidance.intervalSpeed(now)
            } else {
                null
            },
            maneuver = if (active) guidance.maneuver(true) else null,
            mapManeuver = if (active) guidance.maneuver(true) else null,
            roadSpeedLimit = if (active) guidance.speedLimit(now) else null,
            navigationRoadMarkers = if (active) guidance.roadMarkers() else emptyList(),
            laneGuidance = if (active) guidance.lanes else null,
            updatedAt = now,
            navigationMap = currentRoute?.let { value ->
                NavigationMapSnapshot(
                    sessionId = "sdk_simulator:$generation",
                    revision = 1,
                    state = "active",
                    route = value.points,
                    receivedAt = now,
                    phase = DashboardNavigationPhase.FOLLOWING,
                    matchedRoute = value,
                    guidanceHeading = guidance.heading,
                    guidancePosition = position ?: value.points.firstOrNull()
                        ?.takeIf { !hasReceivedPosition }
                        ?.let { NavigationPositionSnapshot(it, now) },
                    routeTraffic = guidance.routeTraffic(),
                    routeTrafficBase = guidance.routeTrafficBase(),
                    navigationTraffic = guidance.navigationTraffic(),
                    baiduGuidanceActive = active,
                )
            },
            junctionImageFilePath = if (active) guidance.junctionFilePath else null,
            navigationSimulation = NavigationSimulationSnapshot(phase, currentSummary, message),
        )
    }

    /**
     * An inactive summary with no destination or values, used both when idle and when a summary
     * has expired.
     */
    private fun emptySummary() = NavigationSnapshot(false, "baidu_debug_simulator", "", null, null, null)
}
