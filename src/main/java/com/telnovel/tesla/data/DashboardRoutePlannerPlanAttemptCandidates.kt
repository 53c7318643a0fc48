package com.telnovel.tesla.data

import com.telnovel.tesla.model.DeviceLocationFix
import com.telnovel.tesla.model.MapCoordinate
import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref

/**
 * Holds one attempt's inputs. The Ref holders are shared objects, so anything planAttemptRequest
 * stores in them stays visible to the caller after invoke returns.
 */
private class DashboardRoutePlannerPlanAttemptCandidates(
private val useWaypoints: Boolean,
private val planningFix: Ref.ObjectRef<DeviceLocationFix?>,
private val stepsOnly: Boolean,
private val latestFix: suspend () -> DeviceLocationFix?,
private val stepsOrigin: MapCoordinate,
private val latestLocation: suspend () -> MapCoordinate?,
private val fixedOrigin: MapCoordinate,
private val policy: DashboardRoutePlanningOptions,
private val target: List<MapCoordinate>,
private val originSource: Ref.ObjectRef<String?>,
private val phoneRoute: Boolean,
private val constraint: Ref.ObjectRef<BaiduRouteConstraint?>,
private val waypoints: Ref.ObjectRef<List<MapCoordinate>>,
private val startup: DashboardRouteStartupState,
private val planningLocation: Ref.ObjectRef<MapCoordinate?>,
private val plannedRecoveryVersion: Ref.LongRef,
private val planningOrigin: Ref.ObjectRef<MapCoordinate?>,
private val attempts: Ref.IntRef,
private val planner: DashboardRoutePlanner,
private val limit: Int,
private val matchToleranceMeters: Double,
private val planningContext: CoroutineContext
) {
/**
 * Every call passes the same Ref holders, so a repeated attempt starts from whatever values
 * earlier attempts left in them.
 */
suspend operator fun invoke(): DashboardRouteRequest = DashboardRoutePlanner.planAttemptRequest(
        planningFix = planningFix,
        stepsOnly = stepsOnly,
        latestFix = latestFix,
        stepsOrigin = stepsOrigin,
        latestLocation = latestLocation,
        fixedOrigin = fixedOrigin,
        policy = policy,
        target = target,
        originSource = originSource,
        phoneRoute = phoneRoute,
        constraint = constraint,
        waypoints = waypoints,
        startup = startup,
        planningLocation = planningLocation,
        plannedRecoveryVersion = plannedRecoveryVersion,
        planningOrigin = planningOrigin,
        attempts = attempts,
        planner = planner,
        limit = limit,
        matchToleranceMeters = matchToleranceMeters,
        planningContext = planningContext,
        useWaypoints = useWaypoints
    )
}
