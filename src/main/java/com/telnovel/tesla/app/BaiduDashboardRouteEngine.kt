/*
 * Turns the Baidu navigation SDK's callback-based route planning into suspending calls for
 * DashboardRouteEngine. routes() and select() run on the main thread while holding
 * BaiduRouteEngineOwner.mutex. Each first waits for any pending SDK operation and refuses to run
 * while guidance is active. It then drives the SDK and signals the end of its own work through a
 * terminal deferred from BaiduRouteEngineOwner.operation(). Each plan bumps the shared resultToken
 * and stamps it into candidate ids of the form "baidu:<token>:<index>", so select() only accepts
 * candidates from the latest plan. baiduRouteDetailManeuver turns SDK step icon names and
 * instruction text into maneuver keywords.
 */
package com.telnovel.tesla.app

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.Html
import com.baidu.mapapi.CoordType
import com.baidu.mapapi.SDKInitializer
import com.baidu.navisdk.adapter.BNRoutePlanNode
import com.baidu.navisdk.adapter.BaiduNaviManagerFactory
import com.baidu.navisdk.adapter.struct.BNRouteDetail
import com.telnovel.tesla.data.DashboardGuidanceEvent
import com.telnovel.tesla.data.DashboardRouteEngine
import com.telnovel.tesla.data.DashboardRouteRequest
import com.telnovel.tesla.data.SdkRouteStep
import com.telnovel.tesla.data.dashboardNavigationHasAccurateGps
import com.telnovel.tesla.data.emit
import com.telnovel.tesla.data.emitDetails
import com.telnovel.tesla.data.emitRouteSteps
import com.telnovel.tesla.data.sdkPresentationSteps
import com.telnovel.tesla.data.sdkRouteManeuverPlan
import com.telnovel.tesla.data.sdkRouteTrafficConditions
import com.telnovel.tesla.model.CoordinateSystem
import com.telnovel.tesla.model.CoordinateTransforms
import com.telnovel.tesla.model.DeviceLocationFix
import com.telnovel.tesla.model.DrivingRouteCandidate
import com.telnovel.tesla.model.MapCoordinate
import java.time.Instant
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.sync.withLock

/**
 * Bounds the wait for a previous pending operation and, separately, the wait for the plan result,
 * so one routes() call can wait up to about 40 s in total.
 */
private const val ROUTE_ENGINE_TIMEOUT_MS = 20_000L

/**
 * Bounds only the wait for the SDK's selectRoute callback.
 */
private const val SELECT_ROUTE_TIMEOUT_MS = 10_000L

/**
 * Upper limit on intermediate waypoints, also passed to the SDK as its via-point count; a request
 * with 19 waypoints fails the require in routes() with IllegalArgumentException.
 */
private const val MAX_VIA_POINTS = 18

/**
 * Holds no route state of its own; the lock, pending operation, guidance flag and result token all
 * live in BaiduRouteEngineOwner, so every instance shares them.
 */
class BaiduDashboardRouteEngine(
    context: Context,
    private val apiKey: () -> String
) : DashboardRouteEngine {
    /**
     * Only the application context is kept, so the engine does not hold the caller's context;
     * readCandidates also uses it to look up icon resource names.
     */
    private val context = context.applicationContext
    /**
     * Forwards the owner's shared completedOperations flow, so every engine instance sees the same
     * signals.
     */
    override val recoverySignals: MutableSharedFlow<Unit> = BaiduRouteEngineOwner.completedOperations

    override fun guidance(
        route: DrivingRouteCandidate,
        locations: Flow<DeviceLocationFix>,
        optionalStartupFix: (suspend () -> DeviceLocationFix?)?,
        voiceGuidance: Boolean
    ): Flow<DashboardGuidanceEvent> = baiduDashboardGuidance(
        context,
        route,
        locations,
        optionalStartupFix = optionalStartupFix,
        voiceGuidance = voiceGuidance
    )

    override suspend fun routes(
        origin: MapCoordinate,
        destination: MapCoordinate,
        waypoints: List<MapCoordinate>
    ): List<DrivingRouteCandidate> = routes { DashboardRouteRequest(origin, destination, waypoints) }

    /**
     * The request lambda runs only after the lock is held, earlier operations have finished and
     * the SDK is initialized, so any location it supplies is read just before submission.
     */
    override suspend fun routes(
        request: suspend () -> DashboardRouteRequest
    ): List<DrivingRouteCandidate> = sdkTimeout {
        // The SDK calls and the Handler's main Looper both need the main thread; immediate avoids
        // a redispatch when the caller is already there.
        withContext(Dispatchers.Main.immediate) {
            BaiduRouteEngineOwner.mutex.withLock {
                // Used only for the diagnostic; the real wait follows on the current pending
                // value.
                val stalePlan = BaiduRouteEngineOwner.pending
                AndroidNavigationDiagnostics.emit(
                    "sdk_route_wait",
                    "pending" to (stalePlan != null && !stalePlan.isCompleted)
                )
                // If a previous operation never ends, this throws TimeoutCancellationException,
                // which sdkTimeout turns into IllegalStateException("route_engine_timeout").
                withTimeout(ROUTE_ENGINE_TIMEOUT_MS) { BaiduRouteEngineOwner.pending?.await() }
                // Planning while guidance runs is refused with
                // IllegalStateException("route_guidance_busy").
                check(!BaiduRouteEngineOwner.guidanceActive) { "route_guidance_busy" }
                initialize()
                val routeRequest = request()
                require(routeRequest.waypoints.size <= MAX_VIA_POINTS)
                val routePlan = BaiduNaviManagerFactory.getRoutePlanManager()
                BaiduNaviManagerFactory.getCommonSettingManager().apply {
                    setViaPointCount(MAX_VIA_POINTS)
                    setMultiRouteEnable(true)
                }
                // Bumped once per plan attempt, even if the attempt later fails; candidate ids and
                // select() both compare against this latest value.
                val token = ++BaiduRouteEngineOwner.resultToken
                val completion = CompletableDeferred<List<DrivingRouteCandidate>>()
                // Marks the end of the SDK operation, separately from completion, which carries
                // the result to this caller.
                val terminal = BaiduRouteEngineOwner.operation()
                val handler = object : Handler(Looper.getMainLooper()) {
                    override fun handleMessage(message: Message) {
                        // After the operation has ended, any later message from the SDK is
                        // ignored, so completion is set at most once.
                        if (terminal.isCompleted) return
                        when (message.what) {
                            // Route plan succeeded
                            8000 -> {
                                // A failure while reading candidates becomes the awaited
                                // exception, and finally still ends the operation.
                                try {
                                    val routes = readCandidates(token)
                                    AndroidNavigationDiagnostics.emit(
                                        "sdk_route_ready",
                                        "token" to token,
                                        "candidates" to routes.size
                                    )
                                    completion.complete(routes)
                                } catch (error: Exception) {
                                    completion.completeExceptionally(error)
                                } finally {
                                    terminal.complete(Unit)
                                }
                            }

                            // Route plan failed
                            1003 -> {
                                AndroidNavigationDiagnostics.emit("sdk_route_failed", "token" to token)
                                // A failed plan yields an empty candidate list rather than an
                                // error.
                                completion.complete(emptyList())
                                terminal.complete(Unit)
                            }

                            // Route plan cancelled
                            1001 -> {
                                AndroidNavigationDiagnostics.emit("sdk_route_cancelled", "token" to token)
                                // Unlike a failed plan, a cancelled plan is reported to the caller
                                // as an exception.
                                completion.completeExceptionally(IllegalStateException("route_engine_cancelled"))
                                terminal.complete(Unit)
                            }
                        }
                    }
                }
                try {
                    // Nodes are built in travel order (origin, waypoints, destination); node()
                    // throws on an invalid coordinate, and the catch below passes that to the
                    // caller.
                    val routeNodes = (listOf(routeRequest.origin) + routeRequest.waypoints + routeRequest.destination)
                        .map(::node)
                    routeRequest.location?.let { location ->
                        check(dashboardNavigationHasAccurateGps(location, Instant.now())) { "waiting_for_fresh_gps" }
                        submitBaiduNavigationLocation(location)
                        // For example, a fix captured 1500 ms before this line gives age_ms 1500.
                        val ageMs = Instant.now().toEpochMilli() - location.capturedAt.toEpochMilli()
                        AndroidNavigationDiagnostics.emit(
                            "sdk_route_location",
                            "age_ms" to ageMs,
                            "accuracy_m" to location.horizontalAccuracyMeters,
                            "has_speed" to (location.speedMetersPerSecond != null),
                            "has_course" to (location.headingDegrees != null)
                        )
                    }
                    AndroidNavigationDiagnostics.emit(
                        "sdk_route_request",
                        "waypoints" to routeRequest.waypoints.size,
                        "external_fix" to (routeRequest.location != null)
                    )
                    // A false return means the SDK did not accept the request, so no handler
                    // message will follow and the operation is ended here.
                    if (!routePlan.routePlan(
                            routeNodes,
                            1,
                            Bundle(),
                            handler
                        )
                    ) {
                        terminal.complete(Unit)
                        completion.completeExceptionally(IllegalStateException("route_engine_request_rejected"))
                    }
                } catch (error: Exception) {
                    terminal.complete(Unit)
                    completion.completeExceptionally(error)
                }
                // Rethrows whatever completion holds, or times out if the SDK never sends a
                // handled message.
                withTimeout(ROUTE_ENGINE_TIMEOUT_MS) { completion.await() }
            }
        }
    }

    /**
     * Switches the SDK to a candidate from the most recent plan and returns once the SDK confirms
     * or the switch was not needed.
     */
    override suspend fun select(route: DrivingRouteCandidate) = sdkTimeout {
        withContext(Dispatchers.Main.immediate) {
            BaiduRouteEngineOwner.mutex.withLock {
                withTimeout(ROUTE_ENGINE_TIMEOUT_MS) { BaiduRouteEngineOwner.pending?.await() }
                check(!BaiduRouteEngineOwner.guidanceActive) { "route_guidance_busy" }
                // For example, "baidu:7:2" passes only while resultToken is 7 and selects route
                // index 2. A non-numeric token or index throws NumberFormatException. A wrong
                // prefix, a wrong part count or an older token fails the require.
                val parts = route.id.split(':')
                require(
                    parts.size == 3 &&
                        parts[0] == "baidu" &&
                        parts[1].toLong() == BaiduRouteEngineOwner.resultToken
                )
                val index = parts[2].toInt()
                val routePlan = BaiduNaviManagerFactory.getRoutePlanManager()
                // Selecting the route that is already active skips the SDK call and its wait.
                if (routePlan.selectRouteId != index) {
                    val terminal = BaiduRouteEngineOwner.operation()
                    try {
                        // The SDK callback ends the operation, which the timed wait below
                        // observes.
                        routePlan.selectRoute(index) {
                            terminal.complete(Unit)
                        }
                    } catch (error: Exception) {
                        // The operation is ended even when selectRoute throws, so later calls
                        // waiting on pending are not held for the full timeout.
                        terminal.complete(Unit)
                        throw error
                    }
                    withTimeout(SELECT_ROUTE_TIMEOUT_MS) { terminal.await() }
                }
                Unit
            }
        }
    }

    /**
     * Maps a TimeoutCancellationException from any inner withTimeout to
     * IllegalStateException("route_engine_timeout"), so callers see an ordinary failure rather
     * than a cancellation.
     */
    private suspend fun <T> sdkTimeout(block: suspend () -> T): T = try {
        block()
    } catch (error: TimeoutCancellationException) {
        AndroidNavigationDiagnostics.emit("sdk_timeout", "reason" to "route_engine_timeout")
        throw IllegalStateException("route_engine_timeout", error)
    }

    /**
     * Runs on every plan. The key is passed as a lambda, so its value is read inside
     * BaiduNavigationSdk.initialize. The navi manager is then put in external-location mode, which
     * the fix submitted in routes() relies on.
     */
    private suspend fun initialize() {
        BaiduNavigationSdk.initialize(context, apiKey)
        BaiduNaviManagerFactory.getBaiduNaviManager().externalLocation(true)
        AndroidNavigationDiagnostics.emit("sdk_external_location_ready")
    }

    /**
     * Converts to whichever system the SDK is set to (BD09 when its coord type is BD09LL,
     * otherwise GCJ02); an invalid coordinate fails the require.
     */
    private fun node(coordinate: MapCoordinate): BNRoutePlanNode {
        require(coordinate.isValid)
        val sdkCoordinates = CoordinateTransforms.convert(
            coordinate,
            if (SDKInitializer.getCoordType() == CoordType.BD09LL) {
                CoordinateSystem.BD09
            } else {
                CoordinateSystem.GCJ02
            }
        )
        return BNRoutePlanNode.Builder()
            .longitude(sdkCoordinates.longitude)
            .latitude(sdkCoordinates.latitude)
            .build()
    }

    /**
     * Reads the SDK's parallel lists (tabs, lat/lng lists, details), which are matched by route
     * position; a missing entry in any list reads as empty.
     */
    private fun readCandidates(token: Long): List<DrivingRouteCandidate> {
        val info = BaiduNaviManagerFactory.getRoutePlanManager().routePlanInfo
        val tabs = info.routeTabInfos.orEmpty()
        val lines = info.routeInfoLatLngLists.orEmpty()
        val details = info.routeDetailLists.orEmpty()
        val source = if (SDKInitializer.getCoordType() == CoordType.BD09LL) {
            CoordinateSystem.BD09
        } else {
            CoordinateSystem.GCJ02
        }
        // The candidate index is the tab position, and it ends up in the id that select() parses.
        return tabs.indices.mapNotNull { index ->
            val tab = tabs[index]
            // The per-route nested point lists are flattened into one polyline, and every point is
            // normalized to GCJ02.
            val geometry = lines.getOrNull(index).orEmpty().flatten().map {
                CoordinateTransforms.convert(MapCoordinate(it.latitude, it.longitude, source), CoordinateSystem.GCJ02)
            }
            // A route with fewer than two points, or with any invalid point, is dropped entirely.
            if (geometry.size < 2 || geometry.any { !it.isValid }) return@mapNotNull null
            data class RouteView(
                val position: Int,
                val detail: BNRouteDetail,
                val instruction: String,
                val iconName: String,
                val maneuver: String
            )
            val views = details.getOrNull(index).orEmpty().mapIndexed { position, detail ->
                val instruction = Html.fromHtml(detail.description.orEmpty(), 0).toString().trim()
                /**
                 * An icon id with no matching resource gives an empty name, which maps to
                 * "unknown" unless the instruction text matches a waypoint or destination.
                 */
                val iconName = runCatching { context.resources.getResourceEntryName(detail.iconId) }
                    .getOrDefault("")
                RouteView(
                    position = position,
                    detail = detail,
                    instruction = instruction,
                    iconName = iconName,
                    maneuver = baiduRouteDetailManeuver(iconName, instruction)
                )
            }
            val traffic = views.flatMap { view ->
                val rawConditions = view.detail.roadConditions.orEmpty()
                var previousEnd: MapCoordinate? = null
                rawConditions.map { condition ->
                    val segment = condition.points.orEmpty().map {
                        CoordinateTransforms.convert(
                            MapCoordinate(it.latitude, it.longitude, source),
                            CoordinateSystem.GCJ02
                        )
                    }
                    // Join each condition segment to the end of the previous one
                    val conditionStart = previousEnd
                        ?.takeIf { segment.isNotEmpty() && it != segment.first() }
                        ?.let { listOf(it) + segment }
                        ?: segment
                    // Only a non-empty segment moves the join point. For example, [B,C] followed
                    // by [D,E] yields [C,D,E], and an empty segment in between leaves C as the
                    // join point.
                    previousEnd = segment.lastOrNull() ?: previousEnd
                    conditionStart to condition.status
                }
            }
            // Only details with a positive SDK index become steps; they are numbered in order
            var rawStepCount = 0
            val steps = views.map { view ->
                val rawStepIndex = if (view.detail.index > 0) rawStepCount++ else null
                // Every detail row is logged, including the rows the filter below excludes.
                AndroidNavigationDiagnostics.emitDetails(
                    "sdk_step_raw",
                    "route_id" to "baidu:$token:$index",
                    "row_position" to view.position,
                    "sdk_step_index" to view.detail.index,
                    "raw_step_index" to rawStepIndex,
                    "description" to view.detail.description,
                    "instruction" to view.instruction,
                    "distance_m" to view.detail.distance,
                    "icon_id" to view.detail.iconId,
                    "icon_name" to view.iconName,
                    "maneuver_type" to view.maneuver,
                    "road_condition_count" to view.detail.roadConditions.orEmpty().size,
                    "point_count" to view.detail.roadConditions.orEmpty().sumOf { it.points.orEmpty().size },
                    "included_in_raw_plan" to (view.detail.index > 0)
                )
                view
            }.filter { view -> view.detail.index > 0 }.map { view ->
                SdkRouteStep(
                    view.detail.distance,
                    view.instruction,
                    view.maneuver,
                    iconName = view.iconName
                )
            }
            // Distance, time, toll and light counts come straight from the SDK tab; steps,
            // maneuver plan and traffic are derived from the GCJ02 geometry.
            DrivingRouteCandidate(
                "baidu:$token:$index",
                tab.length,
                tab.passTime,
                tab.toll,
                tab.lights,
                null,
                points = geometry,
                steps = sdkPresentationSteps(geometry, steps),
                provider = "baidu_sdk",
                maneuverPlan = sdkRouteManeuverPlan(steps),
                roadConditions = sdkRouteTrafficConditions(geometry, traffic)
            ).also { route ->
                AndroidNavigationDiagnostics.emitRouteSteps(
                    "candidate",
                    route
                )
            }
        }
    }
}

/**
 * The first matching branch wins, so order matters. "turn_ring_out" is tested before "turn_ring_",
 * and "outferry" before "ferry". "turn_left_front" reaches slight_left before the plain
 * "turn_left" branch. Instruction text can mark a step as waypoint or destination whatever its
 * icon, and an empty icon with other text gives "unknown".
 */
fun baiduRouteDetailManeuver(icon: String, instruction: String): String =
    when {
        "途经点" in instruction || "途径点" in instruction || "via" in icon -> "waypoint"
        "end_point" in icon || icon.endsWith("route_end") || "turn_dest" in icon || "目的地" in instruction -> "destination"
        "turn_left_side_main" in icon || "turn_branch_left_main" in icon -> "main_road_keep_left"
        "turn_right_side_main" in icon || "turn_branch_right_main" in icon -> "main_road_keep_right"
        "turn_center_main" in icon -> "main_road"
        "turn_left_side" in icon || "turn_left_straight" in icon || "turn_front_2branch_left" in icon -> "keep_left"
        "turn_right_side" in icon || "turn_front_2branch_right" in icon -> "keep_right"
        "turn_front_3branch_left" in icon -> "fork_left"
        "turn_front_3branch_right" in icon -> "fork_right"
        "turn_front_3branch_center" in icon || "turn_front_3branch_middle" in icon -> "fork_middle"
        "turn_branch_left" in icon -> "fork_left"
        "turn_branch_right" in icon -> "fork_right"
        "turn_branch_center" in icon -> "fork_middle"
        "turn_left_back" in icon || "turn_lb_" in icon -> "sharp_left"
        "turn_right_back" in icon || "turn_rb_" in icon -> "sharp_right"
        "turn_back" in icon || "uturn" in icon -> "u_turn"
        "turn_ring_out" in icon -> "roundabout_exit"
        "turn_ring_" in icon -> "roundabout"
        "turn_ring" in icon -> "roundabout_enter"
        "turn_left_front" in icon || "turn_lf_" in icon -> "slight_left"
        "turn_right_front" in icon || "turn_rf_" in icon || "turn_near_right_front" in icon -> "slight_right"
        "turn_left" in icon -> "turn_left"
        "turn_right" in icon -> "turn_right"
        "turn_straight" in icon || "turn_front" in icon -> "straight"
        "turn_along" in icon ||
            "turn_continue" in icon ||
            icon.endsWith("icon_route_st") ||
            icon.endsWith("map_route_start") ||
            "turn_start" in icon -> "continue"
        "outferry" in icon -> "ferry_leave"
        "ferry" in icon -> "ferry"
        "turn_toll" in icon -> "toll_gate"
        "turn_multi" in icon -> "complex_intersection"
        else -> "unknown"
    }
