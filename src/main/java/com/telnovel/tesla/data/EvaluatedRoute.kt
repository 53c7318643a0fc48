/*
 * Pairs a driving route candidate with its route match and prefix value.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.DrivingRouteCandidate

internal data class EvaluatedRoute(
    val route: DrivingRouteCandidate,
    val match: RouteMatch,
    val prefix: Double
)
