/*
 * Bundles the displayed speed, its availability, unit text, over-limit flag and motion target.
 */
package com.telnovel.tesla.app

data class LightspeedPresentation(
    val displayedSpeed: Double,
    val speedAvailable: Boolean,
    val unitText: String,
    val overLimit: Boolean,
    val motionTarget: LightspeedMotionTarget,
)
