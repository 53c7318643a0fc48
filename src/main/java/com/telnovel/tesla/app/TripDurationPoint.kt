/*
 * Position and radius of one trip duration point.
 */
package com.telnovel.tesla.app

data class TripDurationPoint(
    val x: Float,
    val y: Float,
    val radius: Float
)
