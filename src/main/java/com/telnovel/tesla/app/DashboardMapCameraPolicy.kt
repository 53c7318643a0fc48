/*
 * Maps vehicle speed to six levels with hysteresis and turns a level into camera distance and
 * pitch. It also derives zoom, route width, anchor placement, animation durations and heading
 * deltas. Only dashboardMapUpdateSpeed mutates state; it returns true just when the level is first
 * set or changes. The other functions are pure.
 */
package com.telnovel.tesla.app

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.log2
import kotlin.math.max
import kotlin.math.min

val DashboardMapSpeedBoundaries = doubleArrayOf(10.0, 35.0, 60.0, 85.0, 110.0)
val DashboardMapDistanceProgress = doubleArrayOf(0.0, 0.2125, 0.4, 0.625, 0.8375, 1.0)
val DashboardMapPitchProgress = doubleArrayOf(0.0, 0.24, 0.5, 0.76, 0.96, 1.0)
private const val dashboardMapMaximumPitch = 50.0

/**
 * Returns the index of the first boundary above the speed: 9 gives 0, 35 gives 2, and 110 or more
 * gives 5. Negative speeds count as 0.
 */
fun dashboardMapSpeedLevel(speedKph: Double): Int {
    val speed = max(speedKph, 0.0)
    DashboardMapSpeedBoundaries.indices.forEach { index ->
        if (speed < DashboardMapSpeedBoundaries[index]) return index
    }
    return 5
}

/**
 * Non-finite or negative speeds cancel any pending change and keep the level. The first valid
 * reading sets the level at once.
 */
internal fun dashboardMapUpdateSpeed(state: DashboardMapSpeedState, speedKph: Double, now: Double): Boolean {
    if (!speedKph.isFinite() || speedKph < 0.0) {
        state.pending = false
        return false
    }
    if (!state.initialized) {
        state.initialized = true
        state.level = dashboardMapSpeedLevel(speedKph)
        return true
    }
    // Level changes need a 5 km/h margin past the boundary and must hold for 2 seconds.
    var candidate = state.level
    // From level 1, 41 km/h passes 35 + 5 and yields candidate 2, while 39 km/h stays at 1.
    while (candidate < 5 && speedKph >= DashboardMapSpeedBoundaries[candidate] + 5.0) candidate++
    while (candidate > 0 && speedKph <= DashboardMapSpeedBoundaries[candidate - 1] - 5.0) candidate--
    if (candidate == state.level) {
        state.pending = false
        return false
    }
    // A new or different candidate restarts the 2-second timer below.
    if (state.pending && state.candidate == candidate) {
        if (now - state.since < 2.0) return false
        state.level = candidate
        state.pending = false
        return true
    }
    state.pending = true
    state.candidate = candidate
    state.since = now
    return false
}

/**
 * Level must be 0..5 to index the progress arrays. Level 0 gives max(400, 220) = 400, and level 5
 * gives 1350.
 */
fun dashboardMapDistance(level: Int): Double = max(400.0, 220.0 + 1130.0 * DashboardMapDistanceProgress[level])

fun dashboardMapPitch(level: Int): Double = min(dashboardMapMaximumPitch, dashboardMapMaximumPitch * DashboardMapPitchProgress[level])

// 0.5358983848622454 is 2 * tan(15°).
fun dashboardMapGroundResolution(cameraDistance: Double, height: Double): Double =
    max(400.0, cameraDistance) * 0.5358983848622454 / max(1.0, height)

/**
 * A ratio of 1024 gives zoom 10. Results are clamped to 4..19, and invalid inputs fall back to 19.
 */
fun dashboardMapZoom(zeroZoomResolution: Double, resolution: Double): Double {
    if (!zeroZoomResolution.isFinite() || zeroZoomResolution <= 0 ||
        !resolution.isFinite() || resolution <= 0
    ) return 19.0
    return (log2(zeroZoomResolution / resolution)).coerceIn(4.0, 19.0)
}

fun dashboardMapLatitudeScale(latitude: Double, calibrationLatitude: Double): Double {
    // The floor keeps the divisor away from zero near the poles.
    val denominator = max(0.01, cos(calibrationLatitude * PI / 180.0))
    return cos(latitude * PI / 180.0) / denominator
}

/**
 * Clamps to 6..12; NaN or infinity yields 6.
 */
fun dashboardMapRouteWidth(width: Double): Double = min(12.0, max(6.0, width).takeIf { it.isFinite() } ?: 6.0)

fun dashboardMapRouteWidthForResolution(metersPerPoint: Double, latitude: Double): Double {
    if (!metersPerPoint.isFinite() || metersPerPoint <= 0 || !latitude.isFinite()) return 12.0
    val pixelsPerMeter = cos(latitude * PI / 180.0) * 0.14929107086948487
    // Meters per point is floored at 0.001 before scaling.
    return dashboardMapRouteWidth(max(0.001, metersPerPoint) * 21 / pixelsPerMeter)
}

fun dashboardMapRouteWidthPixels(width: Double, density: Double): Double = dashboardMapRouteWidth(width) * density

/**
 * Elapsed is clamped to 0..0.1, so progress tops out near 0.26.
 */
fun dashboardMapLensProgress(elapsed: Double): Double = 1 - exp(-3.0 * elapsed.coerceIn(0.0, 0.1))

fun dashboardMapFollowProgress(now: Double, start: Double, duration: Double): Double =
    if (duration > 0) ((now - start) / duration).coerceIn(0.0, 1.0) else 1.0

/**
 * The first fix or a gap over 3 seconds jumps instantly.
 */
fun dashboardMapPositionDuration(isFirst: Boolean, gap: Double): Double =
    if (isFirst || gap > 3.0) 0.0 else gap.coerceIn(0.1, 1.2)

fun dashboardMapHeadingDuration(isFirst: Boolean, gap: Double): Double = if (isFirst) 0.0 else gap.coerceIn(0.1, 0.6)

/**
 * Centers the anchor: height 600 with anchor 450 gives 900.
 */
fun dashboardMapEffectiveHeight(height: Double, anchorY: Double): Double = max(height, max(anchorY, height - anchorY) * 2)

fun dashboardMapAnchorFraction(isFollowingVehicle: Boolean, stableVehicle: Boolean): Double = when {
    !isFollowingVehicle -> 0.5
    stableVehicle -> 0.6666666666666666
    else -> 0.75
}

/**
 * Wraps to -180..180 for the shortest turn: target 10 from 350 gives 20.
 */
fun dashboardMapAngleDelta(target: Double, start: Double): Double =
    (((target - start + 540.0) % 360.0) + 360.0) % 360.0 - 180.0
