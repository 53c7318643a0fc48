/*
 * Reads a route's points from the route plan manager and flattens its segments into
 * latitude/longitude pairs. It returns an identity only for at least two finite points, and any
 * exception yields null.
 */
@file:JvmName("BaiduGuidanceRouteIdentityKt")

package com.telnovel.tesla.app

import com.baidu.navisdk.adapter.BaiduNaviManagerFactory

fun baiduGuidanceRouteIdentity(index: Int? = null): BaiduGuidanceRouteIdentity? = runCatching {
    val manager = BaiduNaviManagerFactory.getRoutePlanManager()
    // An explicit index overrides the selected route id. An out-of-range index gives no points, so
    // the result is null.
    val routeIndex = index ?: manager.selectRouteId
    val points = manager.routePlanInfo.routeInfoLatLngLists.orEmpty()
        .getOrNull(routeIndex)
        ?.flatten()
        ?.map { it.latitude to it.longitude }
        .orEmpty()
    points.takeIf { it.size >= 2 && it.all { (lat, lng) -> lat.isFinite() && lng.isFinite() } }
        ?.let { BaiduGuidanceRouteIdentity(routeIndex, it) }
}.getOrNull()
