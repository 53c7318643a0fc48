/*
 * Groups speed with its availability and unit text, a nullable battery percent, the motion target,
 * and the optional navigation HUD and summary into one snapshot.
 */
package com.telnovel.tesla.app

data class LunarRoverProjection(
    val speedValue: Double,
    val speedAvailable: Boolean,
    val speedUnitText: String,
    val batteryPercent: Int?,
    val motionTarget: LunarRoverMotionTarget,
    val navigationHud: LunarRoverNavigationHud?,
    val summary: LunarRoverNavigationSummary?
)
