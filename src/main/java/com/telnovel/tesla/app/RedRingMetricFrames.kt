/*
 * Holds three float top values, one each for the speed, power and trip metrics.
 */
package com.telnovel.tesla.app

data class RedRingMetricFrames(
    val speedTop: Float,
    val powerTop: Float,
    val tripTop: Float,
)
