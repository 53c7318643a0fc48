/*
 * Turns the location flow into guidance updates. For every fix it receives, the collector first
 * calls submitLocation and then publishSdkNavigationPosition, and hands both the same Ref holders
 * it was built with. Those holders are shared by reference with whoever built the collector, so
 * writes by either call are visible to the other call and to outside code.
 */
package com.telnovel.tesla.app

import com.baidu.navisdk.adapter.IBNRouteGuideManager
import com.telnovel.tesla.data.DashboardGuidanceEvent
import com.telnovel.tesla.model.DeviceLocationFix
import com.telnovel.tesla.model.MapCoordinate

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.FlowCollector

/**
 * Keeps no state of its own. Every field is a holder passed in once at construction, so a single
 * collector instance serves the whole collection of the flow.
 */
internal class BaiduLocationCollector(
    private val retired: Ref.BooleanRef,
    private val optionalStartupFix: suspend () -> DeviceLocationFix?,
    private val lastSubmittedPhoneFix: Ref.ObjectRef<DeviceLocationFix?>,
    private val started: Ref.BooleanRef,
    private val fuzzyRoad: Ref.BooleanRef,
    private val manager: IBNRouteGuideManager,
    private val lastSdkPosition: Ref.ObjectRef<MapCoordinate?>,
    private val callbackFlow: ProducerScope<DashboardGuidanceEvent>,
    private val lastSdkHeading: Ref.ObjectRef<Double?>,
    private val stopped: Ref.BooleanRef,
    private val revalidating: Ref.BooleanRef,
    private val reroute: Ref.ObjectRef<CompletableDeferred<Unit>?>,
) : FlowCollector<DeviceLocationFix> {
    /**
     * Flow emission is sequential, so the next fix is not handled until both calls below have
     * returned for this one.
     */
    override suspend fun emit(fix: DeviceLocationFix) {
        submitLocation(
            retired = retired,
            optionalStartupFix = optionalStartupFix,
            lastSubmittedPhoneFix = lastSubmittedPhoneFix,
            fix = fix,
        )
        // Runs after submitLocation for the same fix, so it sees whatever that call left in
        // lastSubmittedPhoneFix and retired.
        publishSdkNavigationPosition(
            started = started,
            fuzzyRoad = fuzzyRoad,
            optionalStartupFix = optionalStartupFix,
            lastSubmittedPhoneFix = lastSubmittedPhoneFix,
            manager = manager,
            lastSdkPosition = lastSdkPosition,
            scope = callbackFlow,
            lastSdkHeading = lastSdkHeading,
            retired = retired,
            stopped = stopped,
            revalidating = revalidating,
            reroute = reroute,
        )
    }
}
