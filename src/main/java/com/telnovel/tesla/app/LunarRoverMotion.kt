/*
 * Holds the motion values the rover display uses, plus whether a speed is known.
 */
package com.telnovel.tesla.app

data class LunarRoverMotion(
    val speed: Double,
    val gauge: Double,
    val burst: Double,
    val phase: Double,
    val warning: Double,
    val hasSpeed: Boolean
) {
    companion object {
        /**
         * Copies speed, gauge and hasSpeed from the target, starts burst and phase at 0.0, and
         * sets warning to 1.0 when overLimit is true, else 0.0.
         */
        fun from(target: LunarRoverMotionTarget): LunarRoverMotion {
            return LunarRoverMotion(
                speed = target.speed,
                gauge = target.gauge,
                burst = 0.0,
                phase = 0.0,
                warning = if (target.overLimit) 1.0 else 0.0,
                hasSpeed = target.hasSpeed
            )
        }
    }
}
