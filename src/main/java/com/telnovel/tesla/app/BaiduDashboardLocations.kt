/*
 * Feeds device location fixes into the Baidu guidance state. The flow is filtered by capture time,
 * and each fix that survives goes to a BaiduLocationCollector. The collector gets the route guide
 * manager, the event producer and every shared Ref holder unchanged, so any update it makes is
 * seen by every other holder of those refs.
 */
package com.telnovel.tesla.app

import com.baidu.navisdk.adapter.IBNRouteGuideManager
import com.telnovel.tesla.data.DashboardGuidanceEvent
import com.telnovel.tesla.model.DeviceLocationFix
import com.telnovel.tesla.model.MapCoordinate

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChangedBy

/**
 * Suspends until the locations flow completes or the caller is cancelled. Only consecutive repeats
 * are dropped: capture times 10, 10, 11, 10 reach the collector as 10, 11, 10.
 */
internal suspend fun collectDeviceLocations(
    locations: Flow<DeviceLocationFix>,
    retired: Ref.BooleanRef,
    optionalStartupFix: suspend () -> DeviceLocationFix?,
    lastSubmittedPhoneFix: Ref.ObjectRef<DeviceLocationFix?>,
    started: Ref.BooleanRef,
    fuzzyRoad: Ref.BooleanRef,
    manager: IBNRouteGuideManager,
    lastSdkPosition: Ref.ObjectRef<MapCoordinate?>,
    callbackFlow: ProducerScope<DashboardGuidanceEvent>,
    lastSdkHeading: Ref.ObjectRef<Double?>,
    stopped: Ref.BooleanRef,
    revalidating: Ref.BooleanRef,
    reroute: Ref.ObjectRef<CompletableDeferred<Unit>?>,
) {
    // Fixes with the same capture time are delivered only once.
    locations
        .distinctUntilChangedBy { it.capturedAt }
        .collect(BaiduLocationCollector(retired, optionalStartupFix, lastSubmittedPhoneFix, started, fuzzyRoad, manager, lastSdkPosition, callbackFlow, lastSdkHeading, stopped, revalidating, reroute))
}
