/*
 * Holds the speed, progress, burst and flags that GoldenDunesMotion.from reads.
 */
package com.telnovel.tesla.app

internal data class GoldenDunesMotionTarget(
    val speed: Double,
    val progress: Double,
    val burst: Double,
    val overLimit: Boolean,
    val hasSpeed: Boolean,
)
