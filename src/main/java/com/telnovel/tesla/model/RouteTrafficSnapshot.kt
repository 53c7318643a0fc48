/*
 * Holds route points alongside lists of integer conditions and double distances.
 */
package com.telnovel.tesla.model

data class RouteTrafficSnapshot(
    val points: List<MapCoordinate>,
    val conditions: List<Int>,
    val distances: List<Double>,
)
