/*
 * Turns the Baidu navigation SDK's listener callbacks into DashboardGuidanceEvent values sent on a
 * coroutine producer channel, and emits diagnostics along the way. All mutable state lives in
 * Kotlin Ref holders passed in by the caller, so every write here is seen by the other code that
 * holds the same refs, and the reverse. Most callbacks run their body through handler.onMain and
 * send nothing unless canPublishGuidance passes for the retired, stopped, revalidating and reroute
 * flags. A fuzzy-road flag turns off position, speed-limit, lane and junction output until a clear
 * guide update arrives. Reroute and route-change callbacks hand the whole state set to
 * beginReroute or routeCallback.
 */
package com.telnovel.tesla.app

import android.graphics.Bitmap
import android.os.Handler
import android.os.SystemClock
import com.baidu.navisdk.adapter.IBNRouteGuideManager
import com.baidu.navisdk.adapter.IBNaviListener
import com.baidu.navisdk.adapter.struct.BNCameraInfo
import com.baidu.navisdk.adapter.struct.BNHighwayInfo
import com.baidu.navisdk.adapter.struct.BNRoadCondition
import com.baidu.navisdk.adapter.struct.BNavLineItem
import com.baidu.navisdk.adapter.struct.BNaviEnlargeMapInfo
import com.baidu.navisdk.adapter.struct.BNaviInfo
import com.baidu.navisdk.adapter.struct.BNaviLocation
import com.baidu.navisdk.adapter.struct.BNaviMockInfo
import com.baidu.navisdk.adapter.struct.GuidePanelMessage
import com.telnovel.tesla.data.DashboardGuidanceEvent
import com.telnovel.tesla.data.NavigationDetailSampler
import com.telnovel.tesla.data.emit
import com.telnovel.tesla.model.DeviceLocationFix
import com.telnovel.tesla.model.DrivingRouteCandidate
import com.telnovel.tesla.model.ManeuverSnapshot
import com.telnovel.tesla.model.MapCoordinate
import com.telnovel.tesla.model.NavigationRoadMarkerKind
import com.telnovel.tesla.model.RouteTrafficItem
import java.time.Instant
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.launch

/**
 * Holds no state of its own: every field is either a collaborator or a shared Ref. Lanes, maneuver
 * icons and junction views each pair a revision counter with a Job ref, so newer SDK updates can
 * cancel or outdate artwork work that is still running. Fields named previous* and listener are
 * only passed through to routeCallback.
 */
internal class BaiduDashboardNaviListener(
    private val started: Ref.BooleanRef,
    private val fuzzyRoad: Ref.BooleanRef,
    private val optionalStartupFix: suspend () -> DeviceLocationFix?,
    private val lastSubmittedPhoneFix: Ref.ObjectRef<DeviceLocationFix?>,
    private val manager: IBNRouteGuideManager,
    private val lastSdkPosition: Ref.ObjectRef<MapCoordinate?>,
    private val scope: ProducerScope<DashboardGuidanceEvent>,
    private val lastSdkHeading: Ref.ObjectRef<Double?>,
    private val retired: Ref.BooleanRef,
    private val stopped: Ref.BooleanRef,
    private val revalidating: Ref.BooleanRef,
    private val reroute: Ref.ObjectRef<CompletableDeferred<Unit>?>,
    private val handler: Handler,
    private val simulation: BaiduGuidanceSimulation?,
    private val lastMockSpeed: Ref.ObjectRef<Double?>,
    private val stepDiagnostics: BaiduNavigationStepDiagnostics,
    private val lastManeuverDiagnostic: Ref.ObjectRef<String?>,
    private val laneRevision: Ref.LongRef,
    private val laneJob: Ref.ObjectRef<Job?>,
    private val maneuverIconRevision: Ref.LongRef,
    private val maneuverIconJob: Ref.ObjectRef<Job?>,
    private val latestManeuver: Ref.ObjectRef<ManeuverSnapshot?>,
    private val maneuverIconName: Ref.ObjectRef<String?>,
    private val maneuverIconPath: Ref.ObjectRef<String?>,
    private val junctionRevision: Ref.LongRef,
    private val junctionJob: Ref.ObjectRef<Job?>,
    private val junctionCapture: Ref.ObjectRef<AndroidDashboardJunctionCapture?>,
    private val junctionDeliveryDiagnostics: NavigationDetailSampler,
    private val route: DrivingRouteCandidate,
    private val artworkCache: Ref.ObjectRef<AndroidDashboardGuidanceArtwork?>,
    private val lastJunctionStateMillis: Ref.LongRef,
    private val junctionCallbacks: Ref.LongRef,
    private val junctionCaptures: Ref.LongRef,
    private val lastJunctionCallbackMillis: Ref.ObjectRef<Long?>,
    private val sdkMapState: Ref.ObjectRef<String?>,
    private val remainingTrafficLightCount: Ref.ObjectRef<Int?>,
    private val lastLimitDiagnostic: Ref.ObjectRef<Int?>,
    private val lastJunctionAction: Ref.ObjectRef<IBNaviListener.Action?>,
    private val lastJunctionViewClass: Ref.ObjectRef<String?>,
    private val lastJunctionCallbackLogMillis: Ref.LongRef,
    private val lastJunctionResult: Ref.ObjectRef<String?>,
    private val lastJunctionLogMillis: Ref.LongRef,
    private val validatedRoute: Ref.ObjectRef<BaiduGuidanceRouteIdentity?>,
    private val ownsSDK: Ref.BooleanRef,
    private val unsubscribeIntervalSpeed: Ref.ObjectRef<(() -> Unit)?>,
    private val listener: Ref.ObjectRef<IBNaviListener?>,
    private val previousVoiceMode: Ref.ObjectRef<Int?>,
    private val previousGuideViewMode: Ref.ObjectRef<Int?>,
    private val previousRoadEnlargeEnabled: Ref.ObjectRef<Boolean?>,
    private val previousAutoScale: Ref.ObjectRef<Boolean?>,
    private val previousRoadNameEnabled: Ref.ObjectRef<Boolean?>,
    private val previousDayNightMode: Ref.ObjectRef<Int?>
) : IBNaviListener() {
    // Only the null check uses the location. Its fields are not passed on, so the published
    // position comes from what publishSdkNavigationPosition derives from these refs and the
    // manager.
    override fun onLocationChange(location: BNaviLocation?) {
        // Unlike the other handler.onMain bodies, this one does not check canPublishGuidance here.
        // Any gating is left to publishSdkNavigationPosition, which receives the same four flags.
        handler.onMain {
            if (location != null) {
                publishSdkNavigationPosition(
                    started = started,
                    fuzzyRoad = fuzzyRoad,
                    optionalStartupFix = optionalStartupFix,
                    lastSubmittedPhoneFix = lastSubmittedPhoneFix,
                    manager = manager,
                    lastSdkPosition = lastSdkPosition,
                    scope = scope,
                    lastSdkHeading = lastSdkHeading,
                    retired = retired,
                    stopped = stopped,
                    revalidating = revalidating,
                    reroute = reroute
                )
            }
        }
    }

    // Only active when a simulation was supplied. It feeds the simulated speed to it and then
    // publishes a position from the same update.
    override fun onMockInfoUpdate(info: BNaviMockInfo?) {
        handler.onMain {
            // Without a simulation, mock updates are ignored entirely, including the position
            // publish below.
            val activeSimulation = simulation ?: return@onMain
            if (info == null || !canPublishGuidance(retired, stopped, revalidating, reroute)) {
                return@onMain
            }
            // Treats info.speed as meters per second and converts it to km/h. For example, 10.0
            // becomes 36.0.
            val speedKph = info.speed * 3.6
            activeSimulation.onSpeed(speedKph, Instant.now())
            // The diagnostic is only emitted when the converted speed changes, so a steady
            // simulated speed logs once. The simulation itself still gets every sample above.
            if (lastMockSpeed.element != speedKph) {
                lastMockSpeed.element = speedKph
                AndroidNavigationDiagnostics.emit("simulation_speed", "sdk_speed" to speedKph)
            }
            // Runs after the simulation has seen the new speed, so any position it publishes
            // follows that speed.
            publishSdkNavigationPosition(
                started = started,
                fuzzyRoad = fuzzyRoad,
                optionalStartupFix = optionalStartupFix,
                lastSubmittedPhoneFix = lastSubmittedPhoneFix,
                manager = manager,
                lastSdkPosition = lastSdkPosition,
                scope = scope,
                lastSdkHeading = lastSdkHeading,
                retired = retired,
                stopped = stopped,
                revalidating = revalidating,
                reroute = reroute
            )
        }
    }

    // Either handles a fuzzy update, which clears position, heading and artwork and reports the
    // road context as lost, or handles a normal one. A normal update parses the live guide,
    // publishes the maneuver, logs changes and publishes a position. In both cases it ends with a
    // throttled junction-state log.
    override fun onGuideInfoUpdate(info: BNaviInfo?, panel: GuidePanelMessage) {
        handler.onMain {
            if (canPublishGuidance(retired, stopped, revalidating, reroute)) {
                stepDiagnostics.guide(info, panel)
                // A null info is not treated as fuzzy, so it takes the else branch. There it
                // cannot clear the fuzzy flag and produces no live guide.
                if (info?.isFuzzy == true) {
                    fuzzyRoad.element = true
                    lastSdkHeading.element = null
                    lastSdkPosition.element = null
                    // Clearing lane, maneuver and junction artwork here keeps stale turn graphics
                    // from showing while the road match is uncertain.
                    clearArtwork(
                        laneRevision = laneRevision,
                        laneJob = laneJob,
                        maneuverRevision = maneuverIconRevision,
                        maneuverJob = maneuverIconJob,
                        latestManeuver = latestManeuver,
                        maneuverIconName = maneuverIconName,
                        maneuverIconPath = maneuverIconPath,
                        scope = scope,
                        junctionRevision = junctionRevision,
                        junctionJob = junctionJob,
                        junctionCapture = junctionCapture,
                        diagnostics = junctionDeliveryDiagnostics,
                        route = route
                    )
                    // RoadContext(false) tells consumers the road context is lost. The later
                    // non-fuzzy update with info sends RoadContext(true) to restore it.
                    scope.trySend(DashboardGuidanceEvent.RoadContext(false))
                } else {
                    // Leaving the fuzzy state needs a non-null info. The heading is reset so a
                    // fresh one must be observed. The position was already cleared when the fuzzy
                    // state began.
                    if (fuzzyRoad.element && info != null) {
                        fuzzyRoad.element = false
                        lastSdkHeading.element = null
                        scope.trySend(DashboardGuidanceEvent.RoadContext(true))
                    }
                    // A negative distance discards the whole guide: liveGuide and sdkManeuver both
                    // become null. publishManeuver is still called with that null maneuver.
                    val liveGuide = info
                        ?.takeIf { it.distance >= 0 }
                        ?.let { raw ->
                            readBaiduLiveGuide(
                                BaiduLiveGuide(
                                    meters = raw.distance,
                                    iconName = raw.turnIconName.orEmpty(),
                                    road = raw.roadName.orEmpty()
                                )
                            ) { fields -> stepDiagnostics.liveGuide(fields) }
                        }
                    // baiduLiveManeuver may return null even for a parsed guide. The diagnostic
                    // below reports that case as filtered.
                    val sdkManeuver = liveGuide?.let { live ->
                        baiduLiveManeuver(live)
                    }
                    stepDiagnostics.maneuver(liveGuide, sdkManeuver)
                    // The SDK's turn bitmap is only forwarded when the maneuver came from the
                    // "baidu_live" source. Otherwise publishManeuver gets a null icon and must
                    // rely on the icon name.
                    val sdkIcon = info?.turnIcon?.takeIf { sdkManeuver?.source == "baidu_live" }
                    // Receives the fuzzy flag and all four gate flags, so it can check them again.
                    // This matters for any icon work it starts later.
                    publishManeuver(
                        latestManeuver, maneuverIconName, maneuverIconRevision,
                        maneuverIconJob, maneuverIconPath, scope, artworkCache,
                        fuzzyRoad, retired, stopped, revalidating, reroute,
                        sdkManeuver, sdkIcon
                    )
                    // The joinToString output acts as a change key. Null parts turn into the text
                    // "null", so a guide with no live data still has a stable key. Distance is
                    // left out, so counting down toward the same turn does not relog.
                    val diagnosticKey = listOf(
                        liveGuide?.nativeSnapshot,
                        liveGuide?.iconName,
                        liveGuide?.alongRoad,
                        liveGuide?.nextIconName,
                        sdkManeuver?.type,
                        sdkManeuver?.source
                    ).joinToString("|")
                    // Compares against the previous key before storing the new one. Swapping these
                    // two steps would suppress every log.
                    if (lastManeuverDiagnostic.element != diagnosticKey) {
                        lastManeuverDiagnostic.element = diagnosticKey
                        AndroidNavigationDiagnostics.emit(
                            "sdk_maneuver",
                            "icon" to liveGuide?.iconName,
                            "type" to sdkManeuver?.type,
                            "distance_m" to liveGuide?.meters,
                            "has_bitmap" to (info?.turnIcon != null),
                            "native_fields" to liveGuide?.nativeSnapshot,
                            "along_road" to liveGuide?.alongRoad,
                            "next_icon" to liveGuide?.nextIconName,
                            "source" to sdkManeuver?.source,
                            "filtered" to (liveGuide != null && sdkManeuver == null)
                        )
                    }
                    // Position is only published on the non-fuzzy path. During fuzzy updates
                    // lastSdkPosition stays null, as set above.
                    publishSdkNavigationPosition(
                        started = started,
                        fuzzyRoad = fuzzyRoad,
                        optionalStartupFix = optionalStartupFix,
                        lastSubmittedPhoneFix = lastSubmittedPhoneFix,
                        manager = manager,
                        lastSdkPosition = lastSdkPosition,
                        scope = scope,
                        lastSdkHeading = lastSdkHeading,
                        retired = retired,
                        stopped = stopped,
                        revalidating = revalidating,
                        reroute = reroute
                    )
                }
                // Runs on both the fuzzy and the normal path, but only when the gate passed.
                // Without force it is left to logJunctionState to decide whether to log.
                logJunctionState(
                    lastJunctionStateMillis = lastJunctionStateMillis,
                    callbackCount = junctionCallbacks,
                    route = route,
                    captureGeneration = junctionCaptures,
                    lastCallbackMillis = lastJunctionCallbackMillis,
                    scope = scope,
                    sdkMapState = sdkMapState,
                    fuzzyRoad = fuzzyRoad,
                    capture = junctionCapture,
                    retired = retired,
                    stopped = stopped,
                    revalidating = revalidating,
                    reroute = reroute
                )
            }
        }
    }

    // Highway info only goes to step diagnostics; no dashboard event is sent for it.
    override fun onHighWayInfoUpdate(type: IBNaviListener.Action, info: BNHighwayInfo) {
        handler.onMain {
            if (canPublishGuidance(retired, stopped, revalidating, reroute)) {
                stepDiagnostics.highway(type, info)
            }
        }
    }

    // Sends the remaining distance and time as doubles, for example 1200 m and 180 s become 1200.0
    // and 180.0. It also forwards the raw integers to the simulation.
    override fun onRemainInfoUpdate(distanceMeters: Int, seconds: Int) {
        handler.onMain {
            if (canPublishGuidance(retired, stopped, revalidating, reroute)) {
                // A single Instant is captured so the Remaining event and the simulation see the
                // same timestamp.
                val arrivalAt = Instant.now()
                scope.trySend(DashboardGuidanceEvent.Remaining(
                    meters = distanceMeters.toDouble(),
                    seconds = seconds.toDouble(),
                    capturedAt = arrivalAt
                ))
                // Both the simulation and its onRemaining hook are optional. If either is null,
                // nothing is called.
                simulation?.onRemaining?.invoke(distanceMeters, seconds, arrivalAt)
            }
        }
    }

    // Only produces a diagnostic. It is not gated by canPublishGuidance and sends nothing on the
    // channel.
    override fun onRemainLightsUpdate(remaining: Int, next: Int) {
        handler.onMain {
            // Logs only when the remaining count changes. For example, repeated updates of 5 log
            // once, and the next update of 4 logs again.
            if (remainingTrafficLightCount.element != remaining) {
                remainingTrafficLightCount.element = remaining
                AndroidNavigationDiagnostics.emit(
                    "sdk_remaining_lights",
                    "count" to remaining
                )
            }
        }
    }

    // Replaces the camera markers with whatever the SDK reports. A null list is mapped to an empty
    // one, and that empty list is still sent.
    override fun onCameraInfoChanged(cameraInfo: List<BNCameraInfo>?) {
        handler.onMain {
            if (canPublishGuidance(retired, stopped, revalidating, reroute)) {
                val markers = baiduCameraMarkers(cameraInfo ?: emptyList())
                scope.trySend(DashboardGuidanceEvent.RoadMarkers(
                    kind = NavigationRoadMarkerKind.CAMERA,
                    items = markers
                ))
                // Counts markers that carry a speed limit, so the diagnostic shows both the total
                // and the speed-camera count.
                val speedCameraCount = markers.count { it.speedLimitKilometersPerHour != null }
                AndroidNavigationDiagnostics.emit(
                    "sdk_cameras",
                    "count" to markers.size,
                    "speed_limits" to speedCameraCount
                )
            }
        }
    }

    // Traffic sections become RouteTrafficItem values in the SDK's order, each keeping the SDK's
    // endAddDist and type. The event is sent even when the list is empty.
    override fun onRoadConditionInfoUpdate(currentDistanceMeters: Double, conditions: List<BNRoadCondition>?) {
        handler.onMain {
            if (canPublishGuidance(retired, stopped, revalidating, reroute)) {
                // A null conditions list becomes empty both here and in the section count below.
                val items = (conditions ?: emptyList()).map {
                    RouteTrafficItem(it.endAddDist, it.type)
                }
                scope.trySend(DashboardGuidanceEvent.Traffic(items))
                AndroidNavigationDiagnostics.emit(
                    "sdk_traffic",
                    "sections" to (conditions ?: emptyList()).size
                )
            }
        }
    }

    // A null road name is recorded and sent as is. Consumers receive null rather than an empty
    // string.
    override fun onRoadNameUpdate(roadName: String?) {
        handler.onMain {
            if (canPublishGuidance(retired, stopped, revalidating, reroute)) {
                stepDiagnostics.road(roadName)
                scope.trySend(DashboardGuidanceEvent.RoadName(roadName))
            }
        }
    }

    // Publishes the speed limit, or null when it is out of range. The SDK speed is not sent from
    // here.
    override fun onSpeedUpdate(speedKph: Int, limitKph: Int) {
        handler.onMain {
            // While the road is fuzzy no limit event is sent at all. Consumers keep whatever they
            // last received.
            if (!canPublishGuidance(retired, stopped, revalidating, reroute) || fuzzyRoad.element) {
                return@onMain
            }
            // Only 0 to 300 km/h counts as a real limit. For example, -1 or 301 publishes null,
            // while 0 or 60 passes through.
            val validLimitKph = limitKph.takeIf { it >= 0 && it < 301 }
            val observedAt = Instant.now()
            scope.trySend(DashboardGuidanceEvent.SpeedLimit(
                kilometersPerHour = validLimitKph,
                capturedAt = observedAt
            ))
            // Changes are tracked on the raw value, so going from -1 to 999 logs twice, even
            // though both publish a null limit.
            if (lastLimitDiagnostic.element != limitKph) {
                lastLimitDiagnostic.element = limitKph
                AndroidNavigationDiagnostics.emit(
                    "sdk_speed_limit",
                    "limit_kmh" to limitKph,
                    "valid" to (limitKph in 0..300)
                )
            }
        }
    }

    // Each call starts a new lane revision and cancels the previous lane job before doing anything
    // else. A hidden or rejected lane set therefore also stops older lane work.
    override fun onLaneInfoUpdate(type: IBNaviListener.Action, lanes: List<BNavLineItem>?) {
        handler.onMain {
            // The pre-increment gives this call a unique revision. publishLanes compares it
            // against laneRevision, so a slower earlier publish can tell it has been superseded.
            val revision = ++laneRevision.element
            laneJob.element?.cancel()
            val laneItems = lanes ?: emptyList()
            // Only lane sets of 2 to 16 items are shown. A single lane, an empty or null list, or
            // 17 or more lanes publish Lanes(null), as do a failed gate, a fuzzy road or a HIDE
            // action.
            if (!canPublishGuidance(retired, stopped, revalidating, reroute)
                || fuzzyRoad.element
                || type == IBNaviListener.Action.HIDE
                || laneItems.size !in 2..16
            ) {
                scope.trySend(DashboardGuidanceEvent.Lanes(null))
                return@onMain
            }
            // runCatching turns a conversion exception into null, so one bad drawable cannot throw
            // out of the callback.
            val bitmaps = laneItems.map { runCatching { dashboardLaneBitmap(it.drawable) }.getOrNull() }
            // Lanes are published all or nothing. If any drawable fails, the whole set is dropped
            // rather than shown with gaps.
            if (bitmaps.any { it == null }) {
                // The bitmaps that did convert are recycled because nothing else receives them on
                // this path.
                bitmaps.filterNotNull().forEach(Bitmap::recycle)
                scope.trySend(DashboardGuidanceEvent.Lanes(null))
                return@onMain
            }
            // Resource names are read here, before the coroutine starts, and passed in alongside
            // the bitmaps.
            val names = laneItems.map { it.resName.orEmpty() }
            // The bitmaps pass to publishLanes. Storing the job lets the next lane callback cancel
            // this work.
            laneJob.element = scope.launch {
                publishLanes(
                    bitmaps = bitmaps,
                    fuzzyRoad = fuzzyRoad,
                    revision = revision,
                    laneRevision = laneRevision,
                    scope = scope,
                    names = names,
                    retired = retired,
                    artworkCache = artworkCache,
                    stopped = stopped,
                    revalidating = revalidating,
                    reroute = reroute
                )
            }
        }
    }

    // Counts and logs every junction-view callback before any gating. It then either hands the
    // SDK's bitmap and view to the junction capture or clears the junction and logs why.
    override fun onEnlargeMapUpdate(info: BNaviEnlargeMapInfo?) {
        handler.onMain {
            // Counted on every callback, gated or not, so the count also covers callbacks that are
            // ignored.
            junctionCallbacks.element += 1
            val sdkCallbackMillis = SystemClock.elapsedRealtime()
            val viewClass = info?.enlargeMap?.javaClass?.name
            // Logs on the first callback, on an action or view-class change, or once at least 5000
            // ms have passed since the last log. For example, with the same action at 0, 2000 and
            // 6000 ms, the calls at 0 and 6000 log.
            if (junctionCallbacks.element == 1L || info?.action != lastJunctionAction.element ||
                viewClass != lastJunctionViewClass.element ||
                sdkCallbackMillis - lastJunctionCallbackLogMillis.element >= 5_000L
            ) {
                lastJunctionCallbackLogMillis.element = sdkCallbackMillis
                AndroidNavigationDiagnostics.emit(
                    "sdk_junction_callback",
                    "action" to info?.action?.name,
                    "route_id" to route.id,
                    "callbacks" to junctionCallbacks.element,
                    "view_class" to viewClass,
                    "has_bitmap" to (info?.dynamicBitmap != null)
                )
            }
            // These are written after the comparison above. Storing them first would make the
            // change checks always see equal values.
            lastJunctionCallbackMillis.element = sdkCallbackMillis
            lastJunctionAction.element = info?.action
            lastJunctionViewClass.element = viewClass
            // Capture needs the presentation to be active, guidance publishable, a non-fuzzy road,
            // and a non-null info whose action is not HIDE. Any failed condition clears the
            // junction instead.
            if (
                BaiduNavigationActivityHost.presentationActive &&
                canPublishGuidance(retired, stopped, revalidating, reroute) &&
                !fuzzyRoad.element &&
                info != null &&
                info.action != IBNaviListener.Action.HIDE
            ) {
                // With no capture installed, the call is skipped and nothing is shown. The clear
                // path is not taken either.
                junctionCapture.element?.update(info.dynamicBitmap, info.enlargeMap)
            } else {
                // Clears the capture and its job in one place. Showing the junction again needs a
                // later callback that meets every condition.
                clearJunction(junctionRevision, junctionJob, junctionCapture, scope, junctionDeliveryDiagnostics, route)
                // The reason tells a SDK HIDE apart from any other cause, such as an inactive
                // presentation, a failed gate, a fuzzy road or a null info.
                logJunction(
                    lastJunctionResult,
                    lastJunctionLogMillis,
                    route,
                    junctionCallbacks,
                    junctionCaptures,
                    if (info?.action == IBNaviListener.Action.HIDE) "sdk_hidden" else "inactive_or_empty"
                )
                // Forced, so the state right after a clear is always handed to logJunctionState
                // whatever its own throttling.
                logJunctionState(
                    lastJunctionStateMillis = lastJunctionStateMillis,
                    callbackCount = junctionCallbacks,
                    route = route,
                    captureGeneration = junctionCaptures,
                    lastCallbackMillis = lastJunctionCallbackMillis,
                    scope = scope,
                    sdkMapState = sdkMapState,
                    fuzzyRoad = fuzzyRoad,
                    capture = junctionCapture,
                    retired = retired,
                    stopped = stopped,
                    revalidating = revalidating,
                    reroute = reroute,
                    force = true
                )
            }
        }
    }

    // Stores the map state name, or null if the SDK passes none, for later junction-state logs. It
    // then forces one such log right away.
    override fun onMapStateChange(state: IBNaviListener.MapStateMode?) {
        handler.onMain {
            // This write is not gated, so the map state stays current even while guidance
            // publishing is blocked.
            sdkMapState.element = state?.name
            logJunctionState(
                lastJunctionStateMillis = lastJunctionStateMillis,
                callbackCount = junctionCallbacks,
                route = route,
                captureGeneration = junctionCaptures,
                lastCallbackMillis = lastJunctionCallbackMillis,
                scope = scope,
                sdkMapState = sdkMapState,
                fuzzyRoad = fuzzyRoad,
                capture = junctionCapture,
                retired = retired,
                stopped = stopped,
                revalidating = revalidating,
                reroute = reroute,
                force = true
            )
        }
    }

    // Records whether the SDK's enlarged junction view is turned on, then forces a junction-state
    // log so the setting change appears next to the current state.
    override fun onRoadEnlargeViewChanged(enabled: Boolean) {
        handler.onMain {
            AndroidNavigationDiagnostics.emit(
                "sdk_junction_setting",
                "enabled" to enabled,
                "route_id" to route.id
            )
            logJunctionState(
                lastJunctionStateMillis = lastJunctionStateMillis,
                callbackCount = junctionCallbacks,
                route = route,
                captureGeneration = junctionCaptures,
                lastCallbackMillis = lastJunctionCallbackMillis,
                scope = scope,
                sdkMapState = sdkMapState,
                fuzzyRoad = fuzzyRoad,
                capture = junctionCapture,
                retired = retired,
                stopped = stopped,
                revalidating = revalidating,
                reroute = reroute,
                force = true
            )
        }
    }

    // Called directly rather than inside handler.onMain. The handler is passed to beginReroute
    // along with the position and artwork refs.
    override fun onStartYawing(msg: String?) {
        beginReroute(
            revalidating, reroute, lastSdkHeading, lastSdkPosition, scope, handler, retired, stopped,
            laneRevision, laneJob, maneuverIconRevision, maneuverIconJob, latestManeuver,
            maneuverIconName, maneuverIconPath, junctionRevision, junctionJob, junctionCapture,
            junctionDeliveryDiagnostics, route
        )
    }

    // Every route-change callback shares the same routeCallback state list. Only the reason
    // string, and for main-route changes the index, tells them apart.
    override fun onYawingSuccess() {
        routeCallback(
            stopped, reroute, validatedRoute, retired, revalidating, scope, ownsSDK, stepDiagnostics,
            junctionCallbacks, junctionCaptures, lastJunctionResult, route, unsubscribeIntervalSpeed,
            manager, listener, started, previousVoiceMode, previousGuideViewMode,
            previousRoadEnlargeEnabled, previousAutoScale, previousRoadNameEnabled,
            previousDayNightMode, laneRevision, laneJob, maneuverIconRevision, maneuverIconJob,
            latestManeuver, maneuverIconName, maneuverIconPath, junctionRevision, junctionJob,
            junctionCapture, junctionDeliveryDiagnostics, handler, "yaw_success"
        )
    }

    // The only route callback wrapped in handler.onMain here. It also passes the new main route
    // index.
    override fun onMainRouteChange(index: Int) {
        handler.onMain {
            routeCallback(
                stopped, reroute, validatedRoute, retired, revalidating, scope, ownsSDK, stepDiagnostics,
                junctionCallbacks, junctionCaptures, lastJunctionResult, route, unsubscribeIntervalSpeed,
                manager, listener, started, previousVoiceMode, previousGuideViewMode,
                previousRoadEnlargeEnabled, previousAutoScale, previousRoadNameEnabled,
                previousDayNightMode, laneRevision, laneJob, maneuverIconRevision, maneuverIconJob,
                latestManeuver, maneuverIconName, maneuverIconPath, junctionRevision, junctionJob,
                junctionCapture, junctionDeliveryDiagnostics, handler, "main_route_change", index
            )
        }
    }

    // Reuses the route-change handling with the reason "yaw_via_point"; no index is passed.
    override fun onYawingArriveViaPoint(index: Int) {
        routeCallback(
            stopped, reroute, validatedRoute, retired, revalidating, scope, ownsSDK, stepDiagnostics,
            junctionCallbacks, junctionCaptures, lastJunctionResult, route, unsubscribeIntervalSpeed,
            manager, listener, started, previousVoiceMode, previousGuideViewMode,
            previousRoadEnlargeEnabled, previousAutoScale, previousRoadNameEnabled,
            previousDayNightMode, laneRevision, laneJob, maneuverIconRevision, maneuverIconJob,
            latestManeuver, maneuverIconName, maneuverIconPath, junctionRevision, junctionJob,
            junctionCapture, junctionDeliveryDiagnostics, handler, "yaw_via_point"
        )
    }

    // Only the reason "force_switch" reaches routeCallback. The route id, distance, cost and guide
    // point are not passed on.
    override fun onRouteForceSwitch(routeId: String?, distanceMeters: Long, cost: Int, guidePoint: BNaviLocation?) {
        routeCallback(
            stopped, reroute, validatedRoute, retired, revalidating, scope, ownsSDK, stepDiagnostics,
            junctionCallbacks, junctionCaptures, lastJunctionResult, route, unsubscribeIntervalSpeed,
            manager, listener, started, previousVoiceMode, previousGuideViewMode,
            previousRoadEnlargeEnabled, previousAutoScale, previousRoadNameEnabled,
            previousDayNightMode, laneRevision, laneJob, maneuverIconRevision, maneuverIconJob,
            latestManeuver, maneuverIconName, maneuverIconPath, junctionRevision, junctionJob,
            junctionCapture, junctionDeliveryDiagnostics, handler, "force_switch"
        )
    }

    // The arrival diagnostic is emitted even when publishing is blocked, and it includes the
    // retired flag. The Ended event itself is gated.
    override fun onArriveDestination() {
        // Uses afterSdkCallback instead of onMain, like the guide-end callback below.
        handler.afterSdkCallback {
            AndroidNavigationDiagnostics.emit("sdk_arrived", "retired" to retired.element)
            if (canPublishGuidance(retired, stopped, revalidating, reroute)) {
                scope.trySend(DashboardGuidanceEvent.Ended(arrived = true))
            }
        }
    }

    // Handled like arrival, but sends Ended with arrived set to false. Consumers can tell guidance
    // that ended without arrival apart from a real arrival.
    override fun onNaviGuideEnd() {
        handler.afterSdkCallback {
            AndroidNavigationDiagnostics.emit("sdk_guidance_ended", "retired" to retired.element)
            if (canPublishGuidance(retired, stopped, revalidating, reroute)) {
                scope.trySend(DashboardGuidanceEvent.Ended(arrived = false))
            }
        }
    }
}
