/*
 * One route maneuver: its type, index, meters along the route, road and optional icon.
 */
package com.telnovel.tesla.model

data class RouteManeuver(
    val type: String,
    val index: Int,
    val routeMeters: Double,
    val road: String,
    val iconName: String? = null,
    val source: String = "baidu_route_detail",
)
