/*
 * Immutable animation values for smoothed speed, burst, warning and phase, each starting at zero.
 */
package com.telnovel.tesla.app

data class NeonHorizonMotion(
    val smoothSpeed: Float = 0f,
    val burst: Float = 0f,
    val warning: Float = 0f,
    val phase: Float = 0f,
)
