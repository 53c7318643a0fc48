/*
 * Turns interval-speed callbacks from the Baidu navigation SDK into dashboard guidance events for
 * a caller-supplied publisher. Each callback is mapped by baiduIntervalSpeedEvent with the current
 * time, and callbacks that map to null are dropped.
 */
package com.telnovel.tesla.app

import com.baidu.navisdk.adapter.BaiduNaviManagerFactory
import com.baidu.navisdk.api.routeguide.a
import com.baidu.navisdk.api.routeguide.b
import com.telnovel.tesla.data.DashboardGuidanceEvent
import java.time.Instant

// Only subscribes on SDK version 8.0.3; returns the unsubscribe action.
internal fun subscribeBaiduIntervalSpeed(
    publish: (DashboardGuidanceEvent) -> Unit,
): (() -> Unit)? {
    if (BaiduNaviManagerFactory.getBaiduNaviManager().sdkVersion != "8.0.3") return null
    return (a.c.c() as b).let { intervalSpeedApi ->
        val listener = com.baidu.navisdk.api.routeguide.intervalSpeed.interfaces.a listener@{ data ->
            val event = baiduIntervalSpeedEvent(data, Instant.now()) ?: return@listener
            publish(event)
        }
        intervalSpeedApi.b(listener)
        return { intervalSpeedApi.a(listener) }
    }
}

internal fun baiduIntervalSpeedEvent(
    data: com.baidu.navisdk.api.routeguide.intervalSpeed.data.a,
    now: Instant,
): DashboardGuidanceEvent? = when (data.d()) {
    // Case 1 leaves the second argument null, case 2 fills it from data.a(), case 3 yields
    // IntervalSpeedHidden, and any other value produces no event.
    1 -> DashboardGuidanceEvent.IntervalSpeed(data.b(), null, data.c(), now)
    2 -> DashboardGuidanceEvent.IntervalSpeed(data.b(), data.a(), data.c(), now)
    3 -> DashboardGuidanceEvent.IntervalSpeedHidden
    else -> null
}
