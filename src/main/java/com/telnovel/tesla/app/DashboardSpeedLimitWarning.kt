/*
 * Decides whether a speed-limit sign appears on the dashboard and how strongly it pulses. The
 * composable reads speed and road limit from the snapshot. It draws nothing when the limit is
 * missing or invalid, lies outside 1..300, the sign is inactive, or the lifecycle is below
 * RESUMED. Otherwise dashboardSpeedLimitBreathingMode turns the speed-to-limit ratio into a mode
 * whose maximumScale and durationMilliseconds drive a reversing scale animation. The limit is then
 * converted to the chosen unit for MaodouSpeedLimitSign.
 */
package com.telnovel.tesla.app

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.telnovel.tesla.model.SpeedUnitPreference
import com.telnovel.tesla.model.ThemeDataSnapshot
import com.telnovel.tesla.ui.components.MaodouSpeedLimitSign
import kotlin.math.roundToInt

/**
 * The control points are symmetric, so the growing and shrinking halves of the reversing pulse
 * mirror each other.
 */
private val SpeedLimitBreathingEasing = CubicBezierEasing(0.42f, 0f, 0.58f, 1f)

/**
 * A null, zero or above-300 limit hides the sign even when the road data is flagged valid.
 */
internal fun dashboardSpeedLimitWarningVisible(
    limitKilometersPerHour: Int?,
    valid: Boolean,
): Boolean = valid && limitKilometersPerHour != null && limitKilometersPerHour in 1..300

fun dashboardSpeedLimitBreathingMode(
    speedKilometersPerHour: Double,
    limitKilometersPerHour: Int,
): DashboardSpeedLimitBreathingMode {
    // A NaN or infinite speed never pulses, and the range check also keeps the division below from
    // using a zero limit.
    if (!speedKilometersPerHour.isFinite() || limitKilometersPerHour !in 1..300) {
        return DashboardSpeedLimitBreathingMode.NONE
    }
    val limit = limitKilometersPerHour.toDouble()
    return when {
        // With a limit of 50, a speed of 75 gives ratio 1.5 and HIGH, 60 gives LOW, and exactly 50
        // gives NONE because LOW needs strictly more.
        speedKilometersPerHour / limit >= 1.5 -> DashboardSpeedLimitBreathingMode.HIGH
        speedKilometersPerHour > limit -> DashboardSpeedLimitBreathingMode.LOW
        else -> DashboardSpeedLimitBreathingMode.NONE
    }
}

@Composable
fun DashboardSpeedLimitWarning(
    snapshot: ThemeDataSnapshot,
    speedUnit: SpeedUnitPreference,
    modifier: Modifier = Modifier,
    diameter: Dp = 60.dp,
    active: Boolean = true,
) {
    // A missing, NaN or negative speed counts as 0, which always resolves to NONE.
    val speed = snapshot.speedKilometersPerHour
        ?.takeIf { it.isFinite() && it >= 0 }
        ?: 0.0
    val road = snapshot.roadSpeedLimit ?: return
    val limit = road.kilometersPerHour ?: return
    if (!active || !dashboardSpeedLimitWarningVisible(limit, road.valid)) return

    val lifecycleOwner = LocalLifecycleOwner.current
    // Collecting as state recomposes on lifecycle changes, so no infinite transition is composed
    // while paused.
    val lifecycleState by lifecycleOwner.lifecycle.currentStateFlow.collectAsState()
    if (!lifecycleState.isAtLeast(Lifecycle.State.RESUMED)) return

    val resolvedBreathingMode = dashboardSpeedLimitBreathingMode(
        speedKilometersPerHour = speed,
        limitKilometersPerHour = limit,
    )

    // Keying on the mode throws away the old transition, so a mode change restarts the pulse from
    // 1f with the new scale and duration.
    val breathingScale = key(resolvedBreathingMode) {
        if (resolvedBreathingMode == DashboardSpeedLimitBreathingMode.NONE) {
            1f
        } else {
            val transition = rememberInfiniteTransition(label = "speedLimitBreathing")
            transition.animateFloat(
                initialValue = 1f,
                targetValue = resolvedBreathingMode.maximumScale,
                animationSpec = infiniteRepeatable(
                    animation = tween(
                        durationMillis = resolvedBreathingMode.durationMilliseconds,
                        easing = SpeedLimitBreathingEasing,
                    ),
                    repeatMode = RepeatMode.Reverse,
                ),
                label = "speedLimitScale",
            ).value
        }
    }

    val displayedLimit = when (speedUnit) {
        SpeedUnitPreference.KILOMETERS_PER_HOUR -> limit
        // km/h to mph
        SpeedUnitPreference.MILES_PER_HOUR ->
            (limit.toDouble() * 0.6213711922).roundToInt()
    }

    MaodouSpeedLimitSign(
        displayLimit = displayedLimit,
        modifier = modifier.scale(breathingScale),
        diameter = diameter,
    )
}
