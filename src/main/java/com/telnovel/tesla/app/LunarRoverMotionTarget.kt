/*
 * Motion goal values that LunarRoverMotion.from turns into a starting motion state.
 */
package com.telnovel.tesla.app

data class LunarRoverMotionTarget(
    val speed: Double,
    val gauge: Double,
    val burst: Double,
    val overLimit: Boolean,
    val hasSpeed: Boolean
)
