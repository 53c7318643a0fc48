/*
 * Result of matching a route with a reason; unset score, rank and end distance default to positive
 * infinity.
 */
package com.telnovel.tesla.data

internal data class RouteMatch(
    val accepted: Boolean,
    val score: Double = Double.POSITIVE_INFINITY,
    val rank: Double = Double.POSITIVE_INFINITY,
    val reason: String,
    val endDistance: Double = Double.POSITIVE_INFINITY,
    val startBacktrack: RouteStartBacktrack? = null,
)
