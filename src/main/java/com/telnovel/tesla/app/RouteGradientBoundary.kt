/*
 * Groups a center and radius with a from and to integer pair.
 */
package com.telnovel.tesla.app

internal data class RouteGradientBoundary(
    val center: Double,
    val radius: Double,
    val from: Int,
    val to: Int,
)
