/*
 * Tears down dashboard guidance for one route by changing shared Ref holders that the caller owns.
 * It marks the session retired, closes and drops the voice object, clears lane, maneuver-icon and
 * junction artwork state, and then drops the junction capture. Most parameters are mutable holders
 * rather than values, so each change here is seen by the caller and by any other function given
 * the same holders. Stopping the SDK comes last, and only when no reroute deferred is still
 * pending.
 */
package com.telnovel.tesla.app

import com.baidu.navisdk.adapter.IBNRouteGuideManager
import com.baidu.navisdk.adapter.IBNaviListener
import com.telnovel.tesla.data.DashboardGuidanceEvent
import com.telnovel.tesla.data.NavigationDetailSampler
import com.telnovel.tesla.model.DrivingRouteCandidate
import com.telnovel.tesla.model.ManeuverSnapshot
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.ProducerScope

/**
 * 将仪表引导标记为已退役：关闭语音、清理引导图像与路口截图；
 * 若仍有未完成的重算，则暂不停止 SDK。
 */
internal fun CoroutineScope.retireDashboardGuidance(
    retired: Ref.BooleanRef,
    voice: Ref.ObjectRef<BaiduNavigationVoice?>,
    junctionCapture: Ref.ObjectRef<AndroidDashboardJunctionCapture?>,
    reroute: Ref.ObjectRef<CompletableDeferred<Unit>?>,
    laneRevision: Ref.LongRef,
    laneJob: Ref.ObjectRef<Job?>,
    maneuverIconRevision: Ref.LongRef,
    maneuverIconJob: Ref.ObjectRef<Job?>,
    latestManeuver: Ref.ObjectRef<ManeuverSnapshot?>,
    maneuverIconName: Ref.ObjectRef<String?>,
    maneuverIconPath: Ref.ObjectRef<String?>,
    callbackFlow: ProducerScope<DashboardGuidanceEvent>,
    junctionRevision: Ref.LongRef,
    junctionJob: Ref.ObjectRef<Job?>,
    junctionDeliveryDiagnostics: NavigationDetailSampler,
    route: DrivingRouteCandidate,
    ownsSDK: Ref.BooleanRef,
    stopped: Ref.BooleanRef,
    stepDiagnostics: BaiduNavigationStepDiagnostics,
    junctionCallbacks: Ref.LongRef,
    junctionCaptures: Ref.LongRef,
    lastJunctionResult: Ref.ObjectRef<String?>,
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
    // Set first, so the shared flag already reads true while the rest of the teardown runs.
    retired.element = true
    voice.element?.close()
    // Nulling after close means a repeated retirement finds null, and the safe call skips a second
    // close.
    voice.element = null
    // Runs while junctionCapture still holds its capture, because that holder is only cleared and
    // nulled after this call.
    clearArtwork(
        laneRevision = laneRevision,
        laneJob = laneJob,
        maneuverRevision = maneuverIconRevision,
        maneuverJob = maneuverIconJob,
        latestManeuver = latestManeuver,
        maneuverIconName = maneuverIconName,
        maneuverIconPath = maneuverIconPath,
        scope = callbackFlow,
        junctionRevision = junctionRevision,
        junctionJob = junctionJob,
        junctionCapture = junctionCapture,
        diagnostics = junctionDeliveryDiagnostics,
        route = route,
    )
    junctionCapture.element?.clear()
    junctionCapture.element = null
    // Read once into a local so the null check and the completion check test the same deferred.
    val activeReroute = reroute.element
    // For example, a reroute that is still pending gives isCompleted false, so the SDK is left
    // running and its holders stay untouched. Null means no reroute was recorded.
    if (activeReroute == null || activeReroute.isCompleted) {
        stopDashboardGuidanceSdk(
            ownsSDK = ownsSDK,
            stopped = stopped,
            stepDiagnostics = stepDiagnostics,
            junctionCallbacks = junctionCallbacks,
            junctionCaptures = junctionCaptures,
            lastJunctionResult = lastJunctionResult,
            route = route,
            callbackFlow = callbackFlow,
            unsubscribeIntervalSpeed = unsubscribeIntervalSpeed,
            manager = manager,
            listener = listener,
            started = started,
            previousVoiceMode = previousVoiceMode,
            previousGuideViewMode = previousGuideViewMode,
            previousRoadEnlargeEnabled = previousRoadEnlargeEnabled,
            previousAutoScale = previousAutoScale,
            previousRoadNameEnabled = previousRoadNameEnabled,
            previousDayNightMode = previousDayNightMode,
        )
    }
}
