/*
 * Holds motion values for the dunes view, built from a motion target.
 */
package com.telnovel.tesla.app

internal data class GoldenDunesMotion(
    val speed: Double,
    val progress: Double,
    val burst: Double,
    val phase: Double,
    val warning: Double,
    val hasSpeed: Boolean,
) {
    companion object {
        /**
         * Copies speed, progress and hasSpeed; burst and phase start at 0.0, and warning is 1.0
         * only when overLimit.
         */
        fun from(target: GoldenDunesMotionTarget): GoldenDunesMotion = GoldenDunesMotion(
            speed = target.speed,
            progress = target.progress,
            burst = 0.0,
            phase = 0.0,
            warning = if (target.overLimit) 1.0 else 0.0,
            hasSpeed = target.hasSpeed,
        )
    }
}
