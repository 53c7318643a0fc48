/*
 * Records one route attempt with an optional evaluated route, its waypoint count and a
 * ranked-endpoints flag that defaults to false.
 */
package com.telnovel.tesla.data

internal data class RouteAttempt(
    val candidate: EvaluatedRoute?,
    val waypointCount: Int,
    val rankedEndpoints: Boolean = false,
)
