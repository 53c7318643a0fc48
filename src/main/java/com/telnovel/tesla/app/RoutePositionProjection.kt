/*
 * Returns two doubles together: distance from a position and route meters.
 */
package com.telnovel.tesla.app

internal data class RoutePositionProjection(
    val distanceFromPosition: Double,
    val routeMeters: Double,
)
