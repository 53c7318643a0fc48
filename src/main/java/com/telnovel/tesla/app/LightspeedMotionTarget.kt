/*
 * Holds a target normalized speed, a burst value and a compression flag.
 */
package com.telnovel.tesla.app

data class LightspeedMotionTarget(
    val normalizedSpeed: Double,
    val burst: Double,
    val compressed: Boolean,
)
