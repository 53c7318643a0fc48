/*
 * Drives the animated move between the home screen and a dashboard run, and supplies the vehicle's
 * horizontal exit path. rememberHomeDashboardTransition keeps one state object per composition. It
 * restarts its effect when the route, the home destination or the return flag changes, calling
 * enter, returnHome or reset. The checkpoint callback is read through updated state, so the
 * running effect uses the latest lambda. The exit path rises to a peak by the contact time, then
 * eases to an offscreen offset over the rest of the exit duration.
 */
package com.telnovel.tesla.app

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState

const val HomeDashboardBackgroundFadeMillis = 1000f
const val HomeDashboardContactMillis = 300f
const val HomeDashboardExitDurationMillis = 1650f
const val HomeDashboardReturnLaunchMillis = 180f
const val HomeDashboardReturnMovementMillis = 1150f

internal val HomeDashboardEaseInOut = CubicBezierEasing(0.42f, 0f, 0.58f, 1f)
internal val HomeDashboardEaseOut = CubicBezierEasing(0f, 0f, 0.58f, 1f)

@Composable
internal fun rememberHomeDashboardTransition(
    requestedRoute: AppRoute.DashboardRun?,
    homeDestination: Boolean,
    returnToHome: Boolean,
    reverse: Boolean,
    onCheckpoint: (AppRoute.DashboardRun, HomeDashboardEntryCheckpoint) -> Boolean,
): HomeDashboardTransitionState {
    val state = remember { HomeDashboardTransitionState() }
    val latestCheckpoint = rememberUpdatedState(onCheckpoint)
    // reverse is not a key, so a change to it alone does not restart the effect.
    LaunchedEffect(requestedRoute, homeDestination, returnToHome) {
        if (homeDestination) {
            requestedRoute?.also {
                state.enter(it, reverse) { route, checkpoint ->
                    latestCheckpoint.value(route, checkpoint)
                }
            } ?: if (returnToHome) state.returnHome() else state.reset()
        } else {
            state.reset()
        }
    }
    return state
}

/**
 * A front exit moves left until the right edge passes zero by 18% of the width; otherwise the
 * vehicle moves right. For example, width 1000, left 100, front false gives 1000 - 100 + 180 =
 * 1080.
 */
internal fun homeDashboardExitOffset(
    width: Float,
    left: Float,
    right: Float,
    front: Boolean,
): Float =
    if (front) -right - width * 0.18f
    else width - left + width * 0.18f

// Cubic Hermite interpolation from start to end with the given tangents.
private fun hermite(start: Float, end: Float, startTangent: Float, endTangent: Float, progress: Float): Float {
    val t = progress.coerceIn(0f, 1f)
    return (2f * t * t * t - 3f * t * t + 1f) * start +
        (t * t * t - 2f * t * t + t) * startTangent +
        (-2f * t * t * t + 3f * t * t) * end +
        (t * t * t - t * t) * endTangent
}

internal fun homeDashboardVehicleExitX(
    elapsed: Float,
    width: Float,
    left: Float,
    right: Float,
    front: Boolean,
): Float {
    // Before the start the vehicle stays at rest.
    if (elapsed <= 0f) return 0f
    // The peak at contact time is 12% of the width in the exit direction.
    val peak = width * 0.12f * if (front) -1f else 1f
    val end = homeDashboardExitOffset(width, left, right, front)
    val rise = HomeDashboardContactMillis
    val settle = HomeDashboardExitDurationMillis - rise
    // Shared velocity at the peak so both Hermite segments join smoothly.
    val middleVelocity = peak * settle / rise + (end - peak) * rise / settle
    val peakVelocity = middleVelocity * 3f / (HomeDashboardExitDurationMillis * 2f)
    // Progress is normalized per segment, so each tangent is scaled by its segment's duration.
    return if (elapsed < rise) {
        hermite(0f, peak, 0f, peakVelocity * rise, elapsed / rise)
    } else {
        hermite(peak, end, peakVelocity * settle, 0f, (elapsed - rise) / settle)
    }
}

/**
 * True once the vehicle edge on the exit side has crossed the screen edge it leaves through.
 */
internal fun homeDashboardVehicleExited(
    width: Float,
    left: Float,
    right: Float,
    translation: Float,
    front: Boolean,
): Boolean =
    if (front) right + translation <= 0f else left + translation >= width
