/*
 * Connects the Baidu route planning callbacks to the app's guidance handling. The start callback
 * forwards to beginReroute. The success and failure callbacks both forward to routeCallback with
 * the same set of shared state and differ only in their source label. The listener keeps nothing
 * itself: every field is a Ref holder, job slot, sampler, handler or the route candidate supplied
 * at construction. These are shared by reference with the code that built the listener, so
 * revision counters, pending jobs and saved display settings changed inside these calls are seen
 * everywhere else.
 */
package com.telnovel.tesla.app

import android.os.Handler

import com.baidu.navisdk.adapter.IBNRouteGuideManager
import com.baidu.navisdk.adapter.IBNaviListener
import com.baidu.navisdk.adapter.struct.BNRoutePlanInfo
import com.telnovel.tesla.data.DashboardGuidanceEvent
import com.telnovel.tesla.data.NavigationDetailSampler
import com.telnovel.tesla.model.DrivingRouteCandidate
import com.telnovel.tesla.model.ManeuverSnapshot
import com.telnovel.tesla.model.MapCoordinate

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.ProducerScope

/**
 * The constructor order does not match either forwarded call. Each field is passed positionally in
 * the order beginReroute or routeCallback declares. Several neighbouring fields share a type, such
 * as the LongRef revision counters or previousVoiceMode and previousGuideViewMode, so a swapped
 * argument would still compile.
 */
internal class BaiduRoutePlanListener(
    private val revalidating: Ref.BooleanRef,
    private val reroute: Ref.ObjectRef<CompletableDeferred<Unit>?>,
    private val lastSdkHeading: Ref.ObjectRef<Double?>,
    private val lastSdkPosition: Ref.ObjectRef<MapCoordinate?>,
    private val callbackFlow: ProducerScope<DashboardGuidanceEvent>,
    private val handler: Handler,
    private val retired: Ref.BooleanRef,
    private val stopped: Ref.BooleanRef,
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
    private val validatedRoute: Ref.ObjectRef<BaiduGuidanceRouteIdentity?>,
    private val ownsSDK: Ref.BooleanRef,
    private val stepDiagnostics: BaiduNavigationStepDiagnostics,
    private val junctionCallbacks: Ref.LongRef,
    private val junctionCaptures: Ref.LongRef,
    private val lastJunctionResult: Ref.ObjectRef<String?>,
    private val unsubscribeIntervalSpeed: Ref.ObjectRef<(() -> Unit)?>,
    private val manager: IBNRouteGuideManager,
    private val listener: Ref.ObjectRef<IBNaviListener?>,
    private val started: Ref.BooleanRef,
    private val previousVoiceMode: Ref.ObjectRef<Int?>,
    private val previousGuideViewMode: Ref.ObjectRef<Int?>,
    private val previousRoadEnlargeEnabled: Ref.ObjectRef<Boolean?>,
    private val previousAutoScale: Ref.ObjectRef<Boolean?>,
    private val previousRoadNameEnabled: Ref.ObjectRef<Boolean?>,
    private val previousDayNightMode: Ref.ObjectRef<Int?>,
) : IBNRouteGuideManager.RoutePlanCallbackListener {

    // Called when route planning begins. beginReroute receives the lane, maneuver icon and
    // junction revision counters and jobs, the latest maneuver and icon fields, the junction
    // capture and the route candidate. It does not receive the manager or validatedRoute.
    override fun onStart() {
        beginReroute(
            revalidating,
            reroute,
            lastSdkHeading,
            lastSdkPosition,
            callbackFlow,
            handler,
            retired,
            stopped,
            laneRevision,
            laneJob,
            maneuverIconRevision,
            maneuverIconJob,
            latestManeuver,
            maneuverIconName,
            maneuverIconPath,
            junctionRevision,
            junctionJob,
            junctionCapture,
            junctionDeliveryDiagnostics,
            route,
        )
    }

    // Called when a route plan succeeds. Apart from the source label, this call matches the one in
    // onFail. Any change to the argument list here must be mirrored there, or the two outcomes
    // would act on different state.
    override fun onSuccess(type: Int, info: BNRoutePlanInfo) {
        // Only source is named. Every argument before it follows routeCallback's parameter order,
        // which begins with stopped, reroute and validatedRoute rather than with the constructor's
        // order.
        routeCallback(
            stopped,
            reroute,
            validatedRoute,
            retired,
            revalidating,
            callbackFlow,
            ownsSDK,
            stepDiagnostics,
            junctionCallbacks,
            junctionCaptures,
            lastJunctionResult,
            route,
            unsubscribeIntervalSpeed,
            manager,
            listener,
            started,
            previousVoiceMode,
            previousGuideViewMode,
            previousRoadEnlargeEnabled,
            previousAutoScale,
            previousRoadNameEnabled,
            previousDayNightMode,
            laneRevision,
            laneJob,
            maneuverIconRevision,
            maneuverIconJob,
            latestManeuver,
            maneuverIconName,
            maneuverIconPath,
            junctionRevision,
            junctionJob,
            junctionCapture,
            junctionDeliveryDiagnostics,
            handler,
            source = "plan_success",
        )
    }

    // Called when a route plan fails. Failure takes the same path through routeCallback as
    // success, with "plan_failure" as the only difference, so any different handling of a failure
    // is decided inside routeCallback from that label and the shared state.
    override fun onFail(type: Int, info: BNRoutePlanInfo) {
        // Keep this list identical to the one in onSuccess, in the order routeCallback declares.
        routeCallback(
            stopped,
            reroute,
            validatedRoute,
            retired,
            revalidating,
            callbackFlow,
            ownsSDK,
            stepDiagnostics,
            junctionCallbacks,
            junctionCaptures,
            lastJunctionResult,
            route,
            unsubscribeIntervalSpeed,
            manager,
            listener,
            started,
            previousVoiceMode,
            previousGuideViewMode,
            previousRoadEnlargeEnabled,
            previousAutoScale,
            previousRoadNameEnabled,
            previousDayNightMode,
            laneRevision,
            laneJob,
            maneuverIconRevision,
            maneuverIconJob,
            latestManeuver,
            maneuverIconName,
            maneuverIconPath,
            junctionRevision,
            junctionJob,
            junctionCapture,
            junctionDeliveryDiagnostics,
            handler,
            source = "plan_failure",
        )
    }
}
