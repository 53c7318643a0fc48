/*
 * Turns Baidu turn-by-turn guidance into a flow of DashboardGuidanceEvent values.
 * baiduDashboardGuidance keeps all session state in Ref cells and passes them to the top-level
 * helpers and listener classes, which read and change them. It claims BaiduRouteEngineOwner under
 * its mutex, then builds the artwork cache, junction capture, voice and listeners. Next it submits
 * a startup fix and starts navigation, then feeds phone fixes until the collector closes. Revision
 * counters let background artwork jobs drop results that newer state has overtaken.
 * canPublishGuidance closes publishing while a reroute is unresolved or after stop or retire.
 * Steps that change session state run on the main handler.
 */
package com.telnovel.tesla.app

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import com.baidu.navisdk.adapter.BaiduNaviManagerFactory
import com.baidu.navisdk.adapter.IBNRouteGuideManager
import com.baidu.navisdk.adapter.IBNaviListener
import com.baidu.navisdk.adapter.struct.BNHighwayInfo
import com.baidu.navisdk.adapter.struct.BNaviInfo
import com.baidu.navisdk.adapter.struct.GuidePanelMessage
import com.telnovel.tesla.data.DashboardGuidanceEvent
import com.telnovel.tesla.data.NavigationDetailSampler
import com.telnovel.tesla.data.emit
import com.telnovel.tesla.model.DeviceLocationFix
import com.telnovel.tesla.model.DrivingRouteCandidate
import com.telnovel.tesla.model.ManeuverSnapshot
import com.telnovel.tesla.model.MapCoordinate
import java.time.Instant
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.launch

/** Runs block on the handler's thread: at once when already there, else posted. */
internal fun Handler.onMain(block: () -> Unit) {
    // On the handler's own thread the block runs before onMain returns. From any other thread it
    // is queued behind messages already posted.
    if (Looper.myLooper() == looper) block() else post(block)
}

/** Always posted, so block runs after the SDK callback that asked for it has returned. */
internal fun Handler.afterSdkCallback(block: () -> Unit) {
    post(block)
}

/** Guidance is published only while the session is live and no reroute is being validated. */
internal fun canPublishGuidance(
    retired: Ref.BooleanRef,
    stopped: Ref.BooleanRef,
    revalidating: Ref.BooleanRef,
    reroute: Ref.ObjectRef<CompletableDeferred<Unit>?>,
): Boolean = !retired.element && !stopped.element && !revalidating.element && reroute.element?.isCompleted != false

/** Hands one phone fix to the SDK and remembers it as the last one submitted. */
internal suspend fun submitLocation(
    retired: Ref.BooleanRef,
    optionalStartupFix: suspend () -> DeviceLocationFix?,
    lastSubmittedPhoneFix: Ref.ObjectRef<DeviceLocationFix?>,
    fix: DeviceLocationFix,
) {
    // After retirement, fixes are no longer passed to the SDK.
    if (retired.element) return
    // Before the first phone fix, a startup fix that is newer than nothing seeds the SDK first.
    if (lastSubmittedPhoneFix.element == null) {
        // The startup fix is tried only while no fix has been recorded, and is sent only if
        // captured strictly before the incoming fix. This keeps the SDK's input in time order. A
        // null, equal or later startup fix is skipped.
        optionalStartupFix()?.takeIf { it.capturedAt.isBefore(fix.capturedAt) }?.let(::submitBaiduNavigationLocation)
    }
    submitBaiduNavigationLocation(fix)
    // Recording the fix ends the seeding step for all later fixes.
    lastSubmittedPhoneFix.element = fix
}

/** Publishes the SDK's on-route position and heading when they changed since the last publish. */
internal fun publishSdkNavigationPosition(
    started: Ref.BooleanRef,
    fuzzyRoad: Ref.BooleanRef,
    optionalStartupFix: suspend () -> DeviceLocationFix?,
    lastSubmittedPhoneFix: Ref.ObjectRef<DeviceLocationFix?>,
    manager: IBNRouteGuideManager,
    lastSdkPosition: Ref.ObjectRef<MapCoordinate?>,
    scope: ProducerScope<DashboardGuidanceEvent>,
    lastSdkHeading: Ref.ObjectRef<Double?>,
    retired: Ref.BooleanRef,
    stopped: Ref.BooleanRef,
    revalidating: Ref.BooleanRef,
    reroute: Ref.ObjectRef<CompletableDeferred<Unit>?>,
) {
    // Nothing is published before startNavi has returned, on a fuzzy road, or while the guidance
    // gate is closed.
    if (!started.element || fuzzyRoad.element || !canPublishGuidance(retired, stopped, revalidating, reroute)) return
    val position = baiduGuidancePosition(manager.routeLocInfos) ?: return
    // Position and heading events from one call share a single timestamp.
    val now = Instant.now()
    // Position and heading are deduplicated separately, so a heading change is still sent while
    // the position stays the same.
    if (position.coordinate != lastSdkPosition.element) {
        lastSdkPosition.element = position.coordinate
        scope.trySend(DashboardGuidanceEvent.Position(position.coordinate, now))
    }
    // A missing heading leaves lastSdkHeading as it was, so a later identical heading is still
    // treated as unchanged.
    val heading = position.headingDegrees ?: return
    if (heading != lastSdkHeading.element) {
        lastSdkHeading.element = heading
        scope.trySend(DashboardGuidanceEvent.Heading(heading, now))
    }
}

/** Drops the junction view: later captures of an older revision are ignored. */
internal fun clearJunction(
    junctionRevision: Ref.LongRef,
    junctionJob: Ref.ObjectRef<Job?>,
    junctionCapture: Ref.ObjectRef<AndroidDashboardJunctionCapture?>,
    scope: ProducerScope<DashboardGuidanceEvent>,
    diagnostics: NavigationDetailSampler,
    route: DrivingRouteCandidate,
) {
    // The revision is bumped before cancelling. A capture job already past its suspension point
    // then fails publishJunction's revision check and drops its frame.
    junctionRevision.element += 1
    junctionJob.element?.cancel()
    junctionJob.element = null
    // The capture is hidden but kept for later junctions. Listeners get an explicit null junction.
    junctionCapture.element?.hide()
    scope.trySend(DashboardGuidanceEvent.Junction(null))
    diagnostics.record("junction_cleared", mapOf("route_id" to route.id), SystemClock.elapsedRealtime())
}

/** Clears lanes, the maneuver with its icon, and the junction. */
internal fun clearArtwork(
    laneRevision: Ref.LongRef,
    laneJob: Ref.ObjectRef<Job?>,
    maneuverRevision: Ref.LongRef,
    maneuverJob: Ref.ObjectRef<Job?>,
    latestManeuver: Ref.ObjectRef<ManeuverSnapshot?>,
    maneuverIconName: Ref.ObjectRef<String?>,
    maneuverIconPath: Ref.ObjectRef<String?>,
    scope: ProducerScope<DashboardGuidanceEvent>,
    junctionRevision: Ref.LongRef,
    junctionJob: Ref.ObjectRef<Job?>,
    junctionCapture: Ref.ObjectRef<AndroidDashboardJunctionCapture?>,
    diagnostics: NavigationDetailSampler,
    route: DrivingRouteCandidate,
) {
    laneRevision.element += 1
    laneJob.element?.cancel()
    laneJob.element = null
    scope.trySend(DashboardGuidanceEvent.Lanes(null))
    // Callers pass the maneuver icon revision and job here. An icon still being cached for a
    // cleared maneuver is therefore discarded when its job finishes.
    maneuverRevision.element += 1
    maneuverJob.element?.cancel()
    maneuverJob.element = null
    latestManeuver.element = null
    // Forgetting the cached name and path means the next maneuver re-caches its icon even if the
    // name repeats.
    maneuverIconName.element = null
    maneuverIconPath.element = null
    scope.trySend(DashboardGuidanceEvent.Maneuver(null))
    // The junction is cleared last, through clearJunction, which also records the diagnostic.
    clearJunction(junctionRevision, junctionJob, junctionCapture, scope, diagnostics, route)
}

/**
 * Publishes the SDK maneuver at once; a new turn icon is cached in the background and the maneuver
 * is published again with its file once that revision is still current.
 */
internal fun publishManeuver(
    latestManeuver: Ref.ObjectRef<ManeuverSnapshot?>,
    maneuverIconName: Ref.ObjectRef<String?>,
    maneuverIconRevision: Ref.LongRef,
    maneuverIconJob: Ref.ObjectRef<Job?>,
    maneuverIconPath: Ref.ObjectRef<String?>,
    scope: ProducerScope<DashboardGuidanceEvent>,
    artworkCache: Ref.ObjectRef<AndroidDashboardGuidanceArtwork?>,
    fuzzyRoad: Ref.BooleanRef,
    retired: Ref.BooleanRef,
    stopped: Ref.BooleanRef,
    revalidating: Ref.BooleanRef,
    reroute: Ref.ObjectRef<CompletableDeferred<Unit>?>,
    maneuver: ManeuverSnapshot?,
    icon: Bitmap?,
) {
    val iconName = maneuver?.iconName
    // An icon whose name matches the last cached one reuses that file, so the maneuver is
    // published with its path at once. Any other maneuver goes out first without a path.
    val knownIcon = iconName != null && iconName == maneuverIconName.element
    val published = maneuver?.copy(preferredIconFilePath = if (knownIcon) maneuverIconPath.element else null)
    latestManeuver.element = published
    scope.trySend(DashboardGuidanceEvent.Maneuver(published))
    // Nothing more happens for a null maneuver, a known icon or a missing bitmap.
    if (maneuver == null || knownIcon || icon == null) return
    // The new revision is taken before the previous job is cancelled. The job compares against it
    // after caching.
    val revision = ++maneuverIconRevision.element
    maneuverIconJob.element?.cancel()
    // The job caches and recycles a private copy, so the caller's bitmap is never recycled here. A
    // null config falls back to ARGB_8888.
    val copy = icon.copy(icon.config ?: Bitmap.Config.ARGB_8888, false)
    maneuverIconJob.element = scope.launch {
        val path = try {
            artworkCache.element?.cache(copy)
        } finally {
            // The copy is recycled whether caching returns a path, returns null, throws or is
            // cancelled.
            copy.recycle()
        }
        // The result is dropped if caching failed, a newer icon or clear has bumped the revision,
        // the road turned fuzzy or the gate closed.
        if (path == null || revision != maneuverIconRevision.element || fuzzyRoad.element ||
            !canPublishGuidance(retired, stopped, revalidating, reroute)
        ) return@launch
        // The name and path are remembered only after a successful cache, so the known-icon
        // shortcut always points at a written file.
        maneuverIconName.element = iconName
        maneuverIconPath.element = path
        // Republished only if the latest maneuver still uses this icon. A newer maneuver keeps its
        // own state, yet the cached path stays available for reuse.
        latestManeuver.element?.takeIf { it.iconName == iconName }?.let { current ->
            val withIcon = current.copy(preferredIconFilePath = path)
            latestManeuver.element = withIcon
            scope.trySend(DashboardGuidanceEvent.Maneuver(withIcon))
        }
    }
}

/** Caches one captured junction frame and publishes it while its revision is still current. */
internal fun publishJunction(
    fuzzyRoad: Ref.BooleanRef,
    junctionJob: Ref.ObjectRef<Job?>,
    junctionRevision: Ref.LongRef,
    scope: ProducerScope<DashboardGuidanceEvent>,
    retired: Ref.BooleanRef,
    stopped: Ref.BooleanRef,
    revalidating: Ref.BooleanRef,
    reroute: Ref.ObjectRef<CompletableDeferred<Unit>?>,
    artworkCache: Ref.ObjectRef<AndroidDashboardGuidanceArtwork?>,
    junctionCaptures: Ref.LongRef,
    lastJunctionResult: Ref.ObjectRef<String?>,
    lastJunctionLogMillis: Ref.LongRef,
    route: DrivingRouteCandidate,
    junctionCallbacks: Ref.LongRef,
    diagnostics: NavigationDetailSampler,
    bitmap: Bitmap,
) {
    // Counts every frame handed in, including those later dropped.
    junctionCaptures.element += 1
    // The revision is taken now; a clearJunction after this point makes the frame stale.
    val revision = junctionRevision.element
    // Only the newest frame's job survives. This function recycles the bitmap itself, so the
    // caller gives up ownership.
    junctionJob.element?.cancel()
    junctionJob.element = scope.launch {
        val path = try {
            artworkCache.element?.cache(bitmap)
        } finally {
            bitmap.recycle()
        }
        // A frame is delivered only if it was cached, is still current, the road is not fuzzy and
        // the gate is open.
        val publishable = path != null && revision == junctionRevision.element && !fuzzyRoad.element &&
            canPublishGuidance(retired, stopped, revalidating, reroute)
        if (publishable) scope.trySend(DashboardGuidanceEvent.Junction(path))
        // Every frame is recorded in the sampler, delivered or not. The emitted log line below is
        // rate-limited.
        diagnostics.record(
            "junction_delivery",
            mapOf("route_id" to route.id, "delivered" to publishable),
            SystemClock.elapsedRealtime(),
        )
        logJunction(
            lastJunctionResult, lastJunctionLogMillis, route, junctionCallbacks, junctionCaptures,
            if (publishable) "published" else "dropped",
        )
    }
}

/** Logs a junction result when it changes, or at most every 5 s while it stays the same. */
internal fun logJunction(
    lastJunctionResult: Ref.ObjectRef<String?>,
    lastJunctionLogMillis: Ref.LongRef,
    route: DrivingRouteCandidate,
    junctionCallbacks: Ref.LongRef,
    junctionCaptures: Ref.LongRef,
    result: String,
) {
    val now = SystemClock.elapsedRealtime()
    // For example, "published" at 0 ms logs, the same result at 3000 ms is skipped, "dropped" at
    // 3500 ms logs because it changed, and "dropped" at 9000 ms logs because 5500 ms have passed.
    // The first call always logs, since the last result starts as null.
    if (result == lastJunctionResult.element && now - lastJunctionLogMillis.element < 5_000L) return
    lastJunctionResult.element = result
    lastJunctionLogMillis.element = now
    AndroidNavigationDiagnostics.emit(
        "sdk_junction_result",
        "result" to result,
        "route_id" to route.id,
        "callbacks" to junctionCallbacks.element,
        "captures" to junctionCaptures.element,
    )
}

/** Logs the junction pipeline's state, at most every 5 s unless forced. */
internal fun logJunctionState(
    lastJunctionStateMillis: Ref.LongRef,
    callbackCount: Ref.LongRef,
    route: DrivingRouteCandidate,
    captureGeneration: Ref.LongRef,
    lastCallbackMillis: Ref.ObjectRef<Long?>,
    scope: ProducerScope<DashboardGuidanceEvent>,
    sdkMapState: Ref.ObjectRef<String?>,
    fuzzyRoad: Ref.BooleanRef,
    capture: Ref.ObjectRef<AndroidDashboardJunctionCapture?>,
    retired: Ref.BooleanRef,
    stopped: Ref.BooleanRef,
    revalidating: Ref.BooleanRef,
    reroute: Ref.ObjectRef<CompletableDeferred<Unit>?>,
    force: Boolean = false,
) {
    val now = SystemClock.elapsedRealtime()
    // A forced call bypasses the 5 s window and also restarts it.
    if (!force && now - lastJunctionStateMillis.element < 5_000L) return
    lastJunctionStateMillis.element = now
    AndroidNavigationDiagnostics.emit(
        "sdk_junction_state",
        "route_id" to route.id,
        "callbacks" to callbackCount.element,
        "captures" to captureGeneration.element,
        "since_callback_ms" to lastCallbackMillis.element?.let { now - it },
        "map_state" to sdkMapState.element,
        "fuzzy" to fuzzyRoad.element,
        "has_capture" to (capture.element != null),
        "publishable" to canPublishGuidance(retired, stopped, revalidating, reroute),
        "channel_closed" to scope.isClosedForSend,
    )
}

/** The SDK left the route: guidance pauses, stale artwork goes, until the new route is validated. */
internal fun beginReroute(
    revalidating: Ref.BooleanRef,
    reroute: Ref.ObjectRef<CompletableDeferred<Unit>?>,
    lastSdkHeading: Ref.ObjectRef<Double?>,
    lastSdkPosition: Ref.ObjectRef<MapCoordinate?>,
    scope: ProducerScope<DashboardGuidanceEvent>,
    handler: Handler,
    retired: Ref.BooleanRef,
    stopped: Ref.BooleanRef,
    laneRevision: Ref.LongRef,
    laneJob: Ref.ObjectRef<Job?>,
    maneuverIconRevision: Ref.LongRef,
    maneuverIconJob: Ref.ObjectRef<Job?>,
    latestManeuver: Ref.ObjectRef<ManeuverSnapshot?>,
    maneuverIconName: Ref.ObjectRef<String?>,
    maneuverIconPath: Ref.ObjectRef<String?>,
    junctionRevision: Ref.LongRef,
    junctionJob: Ref.ObjectRef<Job?>,
    junctionCapture: Ref.ObjectRef<AndroidDashboardJunctionCapture?>,
    junctionDeliveryDiagnostics: NavigationDetailSampler,
    route: DrivingRouteCandidate,
) {
    // Runs on the main handler, like routeCallback, so a reroute start and the route answer never
    // interleave.
    handler.onMain {
        // A session that is retired or stopped ignores further reroutes.
        if (retired.element || stopped.element) return@onMain
        revalidating.element = true
        // A new deferred is created only when none exists or the last one completed. Repeated
        // reroute starts before a route callback therefore share one deferred, and it keeps the
        // gate closed until routeCallback completes it.
        if (reroute.element?.isCompleted != false) reroute.element = CompletableDeferred()
        lastSdkHeading.element = null
        // Cleared so the first position and heading after the reroute are published even if equal
        // to earlier ones.
        lastSdkPosition.element = null
        clearArtwork(
            laneRevision, laneJob, maneuverIconRevision, maneuverIconJob, latestManeuver, maneuverIconName,
            maneuverIconPath, scope, junctionRevision, junctionJob, junctionCapture, junctionDeliveryDiagnostics, route,
        )
        AndroidNavigationDiagnostics.emit("sdk_reroute_start", "route_id" to route.id)
        // Rerouting is sent directly, bypassing the gate that this function has just closed.
        scope.trySend(DashboardGuidanceEvent.Rerouting)
    }
}

/**
 * A route came back from the SDK (plan result, yaw, switch): the route the SDK now guides on is
 * validated; without one guidance fails and the SDK is stopped. A pending reroute completes either way.
 */
internal fun routeCallback(
    stopped: Ref.BooleanRef,
    reroute: Ref.ObjectRef<CompletableDeferred<Unit>?>,
    validatedRoute: Ref.ObjectRef<BaiduGuidanceRouteIdentity?>,
    retired: Ref.BooleanRef,
    revalidating: Ref.BooleanRef,
    scope: ProducerScope<DashboardGuidanceEvent>,
    ownsSDK: Ref.BooleanRef,
    stepDiagnostics: BaiduNavigationStepDiagnostics,
    junctionCallbacks: Ref.LongRef,
    junctionCaptures: Ref.LongRef,
    lastJunctionResult: Ref.ObjectRef<String?>,
    route: DrivingRouteCandidate,
    unsubscribeIntervalSpeed: Ref.ObjectRef<(() -> Unit)?>,
    manager: IBNRouteGuideManager,
    listener: Ref.ObjectRef<IBNaviListener?>,
    started: Ref.BooleanRef,
    previousVoiceMode: Ref.ObjectRef<Int?>,
    previousGuideViewMode: Ref.ObjectRef<Int?>,
    previousRoadEnlargeEnabled: Ref.ObjectRef<Boolean?>,
    previousAutoScale: Ref.ObjectRef<Boolean?>,
    previousRoadNameEnabled: Ref.ObjectRef<Boolean?>,
    previousDayNightMode: Ref.ObjectRef<Int?>,
    laneRevision: Ref.LongRef,
    laneJob: Ref.ObjectRef<Job?>,
    maneuverIconRevision: Ref.LongRef,
    maneuverIconJob: Ref.ObjectRef<Job?>,
    latestManeuver: Ref.ObjectRef<ManeuverSnapshot?>,
    maneuverIconName: Ref.ObjectRef<String?>,
    maneuverIconPath: Ref.ObjectRef<String?>,
    junctionRevision: Ref.LongRef,
    junctionJob: Ref.ObjectRef<Job?>,
    junctionCapture: Ref.ObjectRef<AndroidDashboardJunctionCapture?>,
    junctionDeliveryDiagnostics: NavigationDetailSampler,
    handler: Handler,
    source: String,
    index: Int? = null,
) {
    // Main-thread work shared with beginReroute and the listener callbacks.
    handler.onMain {
        val pending = reroute.element
        // After a stop, the callback only releases anyone waiting on the reroute.
        if (stopped.element) {
            pending?.complete(Unit)
            return@onMain
        }
        val identity = baiduGuidanceRouteIdentity(index)
        AndroidNavigationDiagnostics.emit(
            "sdk_route_callback",
            "source" to source,
            "route_id" to route.id,
            "index" to index,
            "valid" to (identity != null),
        )
        // Cleared for both outcomes. With no route, the stop that follows closes the gate for
        // good.
        revalidating.element = false
        if (identity == null) {
            // Failed is not sent after retirement, but the SDK is stopped either way.
            if (!retired.element) scope.trySend(DashboardGuidanceEvent.Failed("route_unavailable"))
            stopDashboardGuidanceSdk(
                ownsSDK, stopped, stepDiagnostics, junctionCallbacks, junctionCaptures, lastJunctionResult, route,
                scope, unsubscribeIntervalSpeed, manager, listener, started, previousVoiceMode, previousGuideViewMode,
                previousRoadEnlargeEnabled, previousAutoScale, previousRoadNameEnabled, previousDayNightMode,
            )
        } else {
            // Only a switch away from a previously validated route counts as a change. A callback
            // that confirms the same identity keeps the current lanes, maneuver and junction.
            val changed = validatedRoute.element != null && validatedRoute.element != identity
            validatedRoute.element = identity
            if (changed) {
                clearArtwork(
                    laneRevision, laneJob, maneuverIconRevision, maneuverIconJob, latestManeuver, maneuverIconName,
                    maneuverIconPath, scope, junctionRevision, junctionJob, junctionCapture,
                    junctionDeliveryDiagnostics, route,
                )
            }
            // Rerouted is sent only when an unfinished reroute was waiting, so a plain route
            // callback with no reroute sends nothing.
            if (!retired.element && pending != null && !pending.isCompleted) scope.trySend(DashboardGuidanceEvent.Rerouted)
        }
        // Completing the deferred after revalidating was cleared reopens the gate, unless the
        // session has stopped.
        pending?.complete(Unit)
    }
}

/** Detaches this session from the navigation SDK once; guidance stops if this session started it. */
internal fun stopDashboardGuidanceSdk(
    ownsSDK: Ref.BooleanRef,
    stopped: Ref.BooleanRef,
    stepDiagnostics: BaiduNavigationStepDiagnostics,
    junctionCallbacks: Ref.LongRef,
    junctionCaptures: Ref.LongRef,
    lastJunctionResult: Ref.ObjectRef<String?>,
    route: DrivingRouteCandidate,
    callbackFlow: ProducerScope<DashboardGuidanceEvent>,
    unsubscribeIntervalSpeed: Ref.ObjectRef<(() -> Unit)?>,
    manager: IBNRouteGuideManager,
    listener: Ref.ObjectRef<IBNaviListener?>,
    started: Ref.BooleanRef,
    previousVoiceMode: Ref.ObjectRef<Int?>,
    previousGuideViewMode: Ref.ObjectRef<Int?>,
    previousRoadEnlargeEnabled: Ref.ObjectRef<Boolean?>,
    previousAutoScale: Ref.ObjectRef<Boolean?>,
    previousRoadNameEnabled: Ref.ObjectRef<Boolean?>,
    previousDayNightMode: Ref.ObjectRef<Int?>,
) {
    // Idempotent: every path after the first call returns here.
    if (stopped.element) return
    stopped.element = true
    unsubscribeIntervalSpeed.element?.invoke()
    unsubscribeIntervalSpeed.element = null
    // Both SDK listeners and the stored listener are cleared before the engine is released.
    manager.setNaviListener(null)
    manager.setRoutePlanCallbackListener(null)
    listener.element = null
    // Only the session that claimed guidanceActive releases it and signals completedOperations.
    // stopNavi is called only if startNavi was reached.
    if (ownsSDK.element) {
        if (started.element) manager.stopNavi()
        ownsSDK.element = false
        BaiduRouteEngineOwner.guidanceActive = false
        BaiduRouteEngineOwner.completedOperations.tryEmit(Unit)
    }
    started.element = false
    // The saved previous SDK settings are dropped here.
    previousVoiceMode.element = null
    previousGuideViewMode.element = null
    previousRoadEnlargeEnabled.element = null
    previousAutoScale.element = null
    previousRoadNameEnabled.element = null
    previousDayNightMode.element = null
    // Logs the road as gone, deduplicated like any other step.
    stepDiagnostics.road(null)
    AndroidNavigationDiagnostics.emit(
        "sdk_guidance_stopped",
        "route_id" to route.id,
        "junction_callbacks" to junctionCallbacks.element,
        "junction_captures" to junctionCaptures.element,
        "junction_result" to lastJunctionResult.element,
        "channel_closed" to callbackFlow.isClosedForSend,
    )
}

/** Logs each guidance step from the SDK once, when what it shows changes. */
internal class BaiduNavigationStepDiagnostics(private val routeId: String) {
    /**
     * Last logged values per step kind. Only values are compared, not field names.
     */
    private val last = mutableMapOf<String, List<Any?>>()

    private fun log(kind: String, vararg fields: Pair<String, Any?>) {
        val values = fields.map { it.second }
        if (last[kind] == values) return
        last[kind] = values
        AndroidNavigationDiagnostics.emit("sdk_step_$kind", "route_id" to routeId, *fields)
    }

    fun guide(info: BNaviInfo?, panel: GuidePanelMessage) =
        log("guide", "road" to info?.roadName, "icon" to info?.turnIconName, "fuzzy" to info?.isFuzzy, "remain_m" to panel.remainDistance)

    /**
     * Sorting the map keeps key order from producing false changes. A null map is logged as the
     * string form of null.
     */
    fun liveGuide(fields: Map<String, Any?>?) = log("live_guide", "fields" to fields?.toSortedMap()?.toString())

    /**
     * Shares the "live_guide" kind with liveGuide, so the two deduplicate against each other.
     */
    fun nativeFields(fields: Map<String, Any?>) = liveGuide(fields)

    fun maneuver(guide: BaiduLiveGuide?, maneuver: ManeuverSnapshot?) =
        log("maneuver", "icon" to guide?.iconName, "road" to guide?.road, "type" to maneuver?.type, "source" to maneuver?.source)

    fun highway(type: IBNaviListener.Action, info: BNHighwayInfo) = log("highway", "action" to type.name, "exit" to info.exitName, "exit_m" to info.exitDistance)

    fun road(name: String?) = log("road", "road" to name)
}

/** The text-to-speech engine that speaks navigation prompts; initialized completes once it is ready. */
internal class BaiduNavigationVoice(context: Context) : TextToSpeech.OnInitListener {
    val initialized = CompletableDeferred<Unit>()
    /**
     * The engine reports readiness to onInit on this object, which settles initialized.
     */
    private val engine = TextToSpeech(context.applicationContext, this)

    override fun onInit(status: Int) {
        if (status == TextToSpeech.SUCCESS) {
            // The Chinese locale is set before initialized completes, so anyone awaiting it finds
            // the language already set.
            engine.language = Locale.CHINA
            initialized.complete(Unit)
        } else {
            // A failed init completes exceptionally, with the status code in the message.
            initialized.completeExceptionally(IllegalStateException("tts_init_failed_$status"))
        }
    }

    fun close() {
        // Cancelling releases anyone still waiting; it has no effect if init has already settled.
        initialized.cancel()
        engine.stop()
        engine.shutdown()
    }
}

/**
 * Runs Baidu turn-by-turn guidance on the route the engine last selected: phone fixes go to the
 * SDK, and its callbacks come back as DashboardGuidanceEvent values until the collector stops,
 * which retires the session and stops the SDK.
 */
internal fun baiduDashboardGuidance(
    context: Context,
    route: DrivingRouteCandidate,
    locations: Flow<DeviceLocationFix>,
    optionalStartupFix: (suspend () -> DeviceLocationFix?)?,
    voiceGuidance: Boolean,
    simulation: BaiduGuidanceSimulation? = null,
): Flow<DashboardGuidanceEvent> = callbackFlow {
    // Main-looper handler used by onMain, so helper state changes happen on the main thread.
    val handler = Handler(Looper.getMainLooper())
    // Without a startup fix source, every lookup yields null.
    val startupFix: suspend () -> DeviceLocationFix? = optionalStartupFix ?: { null }
    val manager = BaiduNaviManagerFactory.getRouteGuideManager()
    // Every piece of session state is a Ref cell so that the top-level helpers and listener
    // classes can share and change it.
    val started = Ref.BooleanRef()
    val fuzzyRoad = Ref.BooleanRef()
    val retired = Ref.BooleanRef()
    val stopped = Ref.BooleanRef()
    val revalidating = Ref.BooleanRef()
    val ownsSDK = Ref.BooleanRef()
    val lastSubmittedPhoneFix = Ref.ObjectRef<DeviceLocationFix?>()
    val lastSdkPosition = Ref.ObjectRef<MapCoordinate?>()
    val lastSdkHeading = Ref.ObjectRef<Double?>()
    val reroute = Ref.ObjectRef<CompletableDeferred<Unit>?>()
    val lastMockSpeed = Ref.ObjectRef<Double?>()
    val lastManeuverDiagnostic = Ref.ObjectRef<String?>()
    val laneRevision = Ref.LongRef()
    val laneJob = Ref.ObjectRef<Job?>()
    val maneuverIconRevision = Ref.LongRef()
    val maneuverIconJob = Ref.ObjectRef<Job?>()
    val latestManeuver = Ref.ObjectRef<ManeuverSnapshot?>()
    val maneuverIconName = Ref.ObjectRef<String?>()
    val maneuverIconPath = Ref.ObjectRef<String?>()
    val junctionRevision = Ref.LongRef()
    val junctionJob = Ref.ObjectRef<Job?>()
    val junctionCapture = Ref.ObjectRef<AndroidDashboardJunctionCapture?>()
    val artworkCache = Ref.ObjectRef<AndroidDashboardGuidanceArtwork?>()
    val lastJunctionStateMillis = Ref.LongRef()
    val junctionCallbacks = Ref.LongRef()
    val junctionCaptures = Ref.LongRef()
    val lastJunctionCallbackMillis = Ref.ObjectRef<Long?>()
    val sdkMapState = Ref.ObjectRef<String?>()
    val remainingTrafficLightCount = Ref.ObjectRef<Int?>()
    val lastLimitDiagnostic = Ref.ObjectRef<Int?>()
    val lastJunctionAction = Ref.ObjectRef<IBNaviListener.Action?>()
    val lastJunctionViewClass = Ref.ObjectRef<String?>()
    val lastJunctionCallbackLogMillis = Ref.LongRef()
    val lastJunctionResult = Ref.ObjectRef<String?>()
    val lastJunctionLogMillis = Ref.LongRef()
    val validatedRoute = Ref.ObjectRef<BaiduGuidanceRouteIdentity?>()
    val unsubscribeIntervalSpeed = Ref.ObjectRef<(() -> Unit)?>()
    val listener = Ref.ObjectRef<IBNaviListener?>()
    val voice = Ref.ObjectRef<BaiduNavigationVoice?>()
    val previousVoiceMode = Ref.ObjectRef<Int?>()
    val previousGuideViewMode = Ref.ObjectRef<Int?>()
    val previousRoadEnlargeEnabled = Ref.ObjectRef<Boolean?>()
    val previousAutoScale = Ref.ObjectRef<Boolean?>()
    val previousRoadNameEnabled = Ref.ObjectRef<Boolean?>()
    val previousDayNightMode = Ref.ObjectRef<Int?>()
    val stepDiagnostics = BaiduNavigationStepDiagnostics(route.id)
    val junctionDeliveryDiagnostics = NavigationDetailSampler(AndroidNavigationDiagnostics)
    // Ends the session on the main thread: when setup fails and when the collector goes away.
    fun retire() = handler.onMain {
        retireDashboardGuidance(
            retired, voice, junctionCapture, reroute, laneRevision, laneJob, maneuverIconRevision,
            maneuverIconJob, latestManeuver, maneuverIconName, maneuverIconPath, this@callbackFlow,
            junctionRevision, junctionJob, junctionDeliveryDiagnostics, route, ownsSDK, stopped, stepDiagnostics,
            junctionCallbacks, junctionCaptures, lastJunctionResult, unsubscribeIntervalSpeed, manager, listener,
            started, previousVoiceMode, previousGuideViewMode, previousRoadEnlargeEnabled, previousAutoScale,
            previousRoadNameEnabled, previousDayNightMode,
        )
    }
    withContext(Dispatchers.Main.immediate) {
        // The mutex makes the check-and-claim atomic, so only one guidance session runs at a time.
        // A second session throws route_guidance_busy before the try, without retiring anything.
        BaiduRouteEngineOwner.mutex.withLock {
            check(!BaiduRouteEngineOwner.guidanceActive) { "route_guidance_busy" }
            BaiduRouteEngineOwner.guidanceActive = true
            ownsSDK.element = true
        }
        // Any failure after the claim retires the session, which releases the SDK, and then
        // rethrows.
        try {
        artworkCache.element = AndroidDashboardGuidanceArtwork(context)
        // Junction capture is created only when an activity is current; without one, no junction
        // frames arrive.
        BaiduNavigationActivityHost.current()?.let { activity ->
            junctionCapture.element = AndroidDashboardJunctionCapture(
                activity,
                onFrame = JunctionBitmapCallback(
                    fuzzyRoad, junctionJob, junctionRevision, this@callbackFlow, retired, stopped, revalidating,
                    reroute, artworkCache, junctionCaptures, lastJunctionResult, lastJunctionLogMillis, route,
                    junctionCallbacks, junctionDeliveryDiagnostics,
                ),
                onResult = { result, _ ->
                    logJunction(lastJunctionResult, lastJunctionLogMillis, route, junctionCallbacks, junctionCaptures, result)
                },
            )
        }
        if (voiceGuidance) voice.element = BaiduNavigationVoice(context)
        // Seeded before the listeners exist, so a first route callback with the same identity is
        // not taken as a route change.
        validatedRoute.element = baiduGuidanceRouteIdentity()
        val naviListener = BaiduDashboardNaviListener(
            started, fuzzyRoad, startupFix, lastSubmittedPhoneFix, manager, lastSdkPosition, this@callbackFlow,
            lastSdkHeading, retired, stopped, revalidating, reroute, handler, simulation, lastMockSpeed,
            stepDiagnostics, lastManeuverDiagnostic, laneRevision, laneJob, maneuverIconRevision, maneuverIconJob,
            latestManeuver, maneuverIconName, maneuverIconPath, junctionRevision, junctionJob, junctionCapture,
            junctionDeliveryDiagnostics, route, artworkCache, lastJunctionStateMillis, junctionCallbacks,
            junctionCaptures, lastJunctionCallbackMillis, sdkMapState, remainingTrafficLightCount,
            lastLimitDiagnostic, lastJunctionAction, lastJunctionViewClass, lastJunctionCallbackLogMillis,
            lastJunctionResult, lastJunctionLogMillis, validatedRoute, ownsSDK, unsubscribeIntervalSpeed, listener,
            previousVoiceMode, previousGuideViewMode, previousRoadEnlargeEnabled, previousAutoScale,
            previousRoadNameEnabled, previousDayNightMode,
        )
        // Kept in a Ref so the stop step can clear it.
        listener.element = naviListener
        manager.setNaviListener(naviListener)
        manager.setRoutePlanCallbackListener(
            BaiduRoutePlanListener(
                revalidating, reroute, lastSdkHeading, lastSdkPosition, this@callbackFlow, handler, retired, stopped,
                laneRevision, laneJob, maneuverIconRevision, maneuverIconJob, latestManeuver, maneuverIconName,
                maneuverIconPath, junctionRevision, junctionJob, junctionCapture, junctionDeliveryDiagnostics, route,
                validatedRoute, ownsSDK, stepDiagnostics, junctionCallbacks, junctionCaptures, lastJunctionResult,
                unsubscribeIntervalSpeed, manager, listener, started, previousVoiceMode, previousGuideViewMode,
                previousRoadEnlargeEnabled, previousAutoScale, previousRoadNameEnabled, previousDayNightMode,
            ),
        )
        // Interval speed events pass through the same gate as every other guidance event.
        unsubscribeIntervalSpeed.element = subscribeBaiduIntervalSpeed { event ->
            if (canPublishGuidance(retired, stopped, revalidating, reroute)) trySend(event)
        }
        // The startup fix becomes the last submitted fix before navigation starts. Later phone
        // fixes then skip the seeding step, which can run only if this lookup returned null.
        startupFix()?.let { submitLocation(retired, startupFix, lastSubmittedPhoneFix, it) }
        // Waits at most about 3 s for text-to-speech; a failure or timeout is ignored and
        // navigation starts regardless.
        voice.element?.let { player -> withTimeoutOrNull(3_000L) { runCatching { awaitVoicePlayerReady(player) } } }
        manager.startNavi(simulation != null)
        // Set only after startNavi returns, so position publishing cannot begin earlier.
        started.element = true
        simulation?.onStarted?.invoke()
        AndroidNavigationDiagnostics.emit("sdk_guidance_started", "route_id" to route.id, "voice" to voiceGuidance)
        trySend(DashboardGuidanceEvent.Started)
        } catch (e: Throwable) {
            // Retires and rethrows, so the collector sees the setup error.
            retire()
            throw e
        }
    }
    // Phone fixes are collected only after setup has finished on the main thread.
    val locationJob = launch {
        collectDeviceLocations(
            locations, retired, startupFix, lastSubmittedPhoneFix, started, fuzzyRoad, manager, lastSdkPosition,
            this@callbackFlow, lastSdkHeading, stopped, revalidating, reroute,
        )
    }
    awaitClose {
        // The location job is cancelled before retiring, so no fix reaches the SDK during
        // teardown.
        locationJob.cancel()
        retire()
    }
}
