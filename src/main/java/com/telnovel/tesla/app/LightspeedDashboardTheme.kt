/*
 * Turns vehicle or preview data into a full-screen speed dashboard: coloured streaks fly outward
 * from the screen centre, and a large speed number sits in the middle. lightspeedPresentation
 * reduces the inputs to a displayed speed, a unit, an over-limit flag and a motion target. The
 * composable remembers that result and passes the target to a frame-driven producer, which eases
 * the shared motion state toward it through lightspeedAdvance. LightspeedScene then draws that
 * state on every frame. A press held for at least 50 ms sets a compressed flag that the target
 * picks up, and letting go clears it. The over-limit flag drives an animated warning progress that
 * tints every streak toward the danger colour.
 */
package com.telnovel.tesla.app

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerId
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.telnovel.tesla.model.SpeedUnitPreference
import com.telnovel.tesla.model.ThemeDataRequirement
import com.telnovel.tesla.model.ThemeDataSnapshot
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.theme.measureMaodou

import kotlinx.coroutines.isActive

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Used only to convert the displayed value to mph; the speed-limit comparison and the motion
 * target stay in km/h.
 */
private const val LightspeedMilesPerKilometer = 0.6213711922

/**
 * Input priority is preview, then disabled data access, then the snapshot. Preview and disabled
 * modes never read a road speed limit, so overLimit is false in both.
 */
fun lightspeedPresentation(
    snapshot: ThemeDataSnapshot,
    speedUnit: SpeedUnitPreference,
    dataAccessEnabled: Boolean,
    previewEnabled: Boolean,
    previewSpeedKilometersPerHour: Double = 0.0,
    previewAccelerationMetersPerSecondSquared: Double = 0.0,
): LightspeedPresentation {
    // A null speed means "unavailable": a non-finite preview speed, or a missing, NaN or infinite
    // snapshot speed. Disabled access yields 0.0, so the speed counts as available and shows 0.
    val speedKilometersPerHour = when {
        previewEnabled -> previewSpeedKilometersPerHour.takeIf { it.isFinite() }
        !dataAccessEnabled -> 0.0
        else -> snapshot.speedKilometersPerHour.takeIf { it != null && !it.isNaN() && !it.isInfinite() }
    }
    val acceleration = if (previewEnabled) {
        previewAccelerationMetersPerSecondSquared.takeIf { it.isFinite() } ?: 0.0
    } else if (dataAccessEnabled) {
        snapshot.accelerationMetersPerSecondSquared
            ?.takeIf { !it.isNaN() && !it.isInfinite() }
            ?: 0.0
    } else {
        0.0
    }
    // Negative speeds are clamped to 0 both for display and for the limit check.
    val actualSpeed = max(0.0, speedKilometersPerHour ?: 0.0)
    // A limit counts only when it is marked valid and is above zero. With a limit of 60, a speed
    // of 60.5 is over the limit, but exactly 60.0 is not.
    val speedLimit = if (!previewEnabled && dataAccessEnabled) {
        snapshot.roadSpeedLimit
            ?.takeIf { it.valid && (it.kilometersPerHour ?: 0) > 0 }
            ?.kilometersPerHour
    } else {
        null
    }
    return LightspeedPresentation(
        displayedSpeed = if (speedUnit == SpeedUnitPreference.KILOMETERS_PER_HOUR) {
            actualSpeed
        } else {
            // Example: 100 km/h gives 62.137, which the composable rounds to 62 mph.
            actualSpeed * LightspeedMilesPerKilometer
        },
        speedAvailable = speedKilometersPerHour != null,
        unitText = if (speedUnit == SpeedUnitPreference.KILOMETERS_PER_HOUR) "km/h" else "mph",
        overLimit = speedLimit != null && actualSpeed > speedLimit,
        motionTarget = LightspeedMotionTarget(
            normalizedSpeed = lightspeedNormalizedSpeed(speedKilometersPerHour ?: Double.NaN),
            burst = lightspeedBurst(acceleration),
            compressed = false,
        ),
    )
}

// Streaks are spread around the centre by the golden angle (in radians).
fun lightspeedAngle(index: Int): Double = index * 2.399963229728653

/**
 * Gives each of the 128 streaks a start phase in [0,1): the index times a fixed step, plus an
 * offset, wrapped by % 1.0. This staggers the streaks' starting distances instead of bunching them
 * together.
 */
fun lightspeedInitialPhases(): DoubleArray = DoubleArray(LightspeedStreakCount) { index ->
    (index * 0.7548776662466927 + 0.173) % 1.0
}

/**
 * Returns the distance from the centre to the nearest rectangle edge along the streak's angle. The
 * 0.001 floor stops division by zero where cos or sin is 0. Example: for index 0, the angle is 0,
 * so the result is width / 2.
 */
fun lightspeedEdgeDistance(index: Int, width: Double, height: Double): Double {
    val angle = lightspeedAngle(index)
    return min(
        width * 0.5 / max(0.001, abs(cos(angle))),
        height * 0.5 / max(0.001, abs(sin(angle))),
    )
}

/**
 * The radius fraction grows exponentially: phase 0 gives 0.06, phase 0.5 gives 0.48, and phase 1
 * gives 3.84. A streak therefore leaves the screen well before its phase wraps back to the centre.
 */
fun lightspeedRadius(phase: Double): Double = 0.06 * 64.0.pow(phase)

/**
 * Ranges from 0.85 at rest to 1.0 at full normalized speed. Full compression multiplies the result
 * by 0.62, pulling the streaks inward.
 */
fun lightspeedExpansion(speed: Double, compression: Double): Double =
    (0.85 + speed * 0.15) * (1.0 - compression * 0.38)

/**
 * Streak length as a fraction of its radius, from 0.05 at rest up to 0.39 at full speed and full
 * burst.
 */
fun lightspeedLengthFraction(speed: Double, burst: Double): Double =
    0.05 + speed * 0.22 + burst * 0.12

/**
 * Exponential smoothing that closes a fraction 1 - exp(-dt * rate) of the gap. For example, dt
 * 0.016 with rate 4 closes about 6.2%. A negative dt counts as 0, so the value does not move.
 */
fun lightspeedApproach(current: Double, target: Double, dt: Double, rate: Double): Double =
    current + (target - current) * (1.0 - exp(-max(0.0, dt) * rate))

/**
 * Maps km/h onto 0..1 and saturates at 120 km/h. Example: 60 km/h gives 0.5, and 200 km/h gives
 * 1.0.
 */
fun lightspeedNormalizedSpeed(speedKilometersPerHour: Double): Double {
    if (speedKilometersPerHour.isNaN() || speedKilometersPerHour.isInfinite()) return 0.0
    val safeSpeed = max(0.0, speedKilometersPerHour)
    return min(1.0, safeSpeed / 120.0)
}

/**
 * The sign is dropped, so braking bursts just like speeding up. Magnitudes of 0.2 or less give 0.
 * Example: 1.5 m/s² gives 0.5, and 3 m/s² or more gives 1.
 */
fun lightspeedBurst(accelerationMetersPerSecondSquared: Double): Double {
    if (accelerationMetersPerSecondSquared.isNaN() || accelerationMetersPerSecondSquared.isInfinite()) return 0.0
    val safeAcceleration = abs(accelerationMetersPerSecondSquared)
    return if (safeAcceleration <= 0.2) 0.0 else min(1.0, safeAcceleration / 3.0)
}

/**
 * Shows 48 streaks at rest and all 128 once the smoothed speed reaches 1.0. Example: a smoothed
 * speed of 0.5 shows 88.
 */
fun lightspeedVisibleStreakCount(smoothSpeed: Double): Int =
    (48 + (smoothSpeed * 80.0).roundToInt())
        .coerceIn(0, LightspeedStreakCount)

/**
 * Phase cycles per second: 0.08 at rest and 0.52 at full speed and burst. Full compression cuts
 * the rate to 35%.
 */
fun lightspeedCycleRate(speed: Double, burst: Double, compression: Double): Double =
    (0.08 + speed * 0.30 + burst * 0.14) * (1.0 - compression * 0.65)

/**
 * Builds a new motion value and a new phase array; the current value is left unchanged.
 */
fun lightspeedAdvance(
    current: LightspeedMotion,
    target: LightspeedMotionTarget,
    elapsedSeconds: Double,
): LightspeedMotion {
    // Caps the step at 50 ms, so a long frame gap or a low-power batch cannot make the streaks
    // jump.
    val dt = elapsedSeconds.coerceIn(0.0, 0.05)
    // Burst and compression use faster rates than speed, so they react more sharply.
    val speed = lightspeedApproach(current.smoothSpeed, target.normalizedSpeed, dt, 4.0)
    val burst = lightspeedApproach(current.burst, target.burst, dt, 7.0)
    val compression = lightspeedApproach(
        current = current.compression,
        target = if (target.compressed) 1.0 else 0.0,
        dt = dt,
        rate = 8.0,
    )
    // The cycle rate uses the newly smoothed values, not the previous ones.
    val cycleRate = lightspeedCycleRate(speed, burst, compression)
    // Each phase advances by a per-streak factor from 0.80 to 1.19, chosen by index % 7, so that
    // neighbouring streaks drift apart.
    return LightspeedMotion(
        smoothSpeed = speed,
        burst = burst,
        compression = compression,
        phases = DoubleArray(LightspeedStreakCount) { index ->
            (current.phases[index] + dt * cycleRate * (0.80 + (index % 7) * 0.065)) % 1.0
        },
    )
}

/**
 * Used when animation is off. Speed jumps straight to the target, burst and compression are
 * zeroed, and a copy of the existing phases is kept, so the streaks freeze where they are.
 */
fun lightspeedStaticMotion(
    current: LightspeedMotion?,
    target: LightspeedMotionTarget,
): LightspeedMotion = LightspeedMotion(
    smoothSpeed = target.normalizedSpeed,
    burst = 0.0,
    compression = 0.0,
    phases = current?.phases?.copyOf() ?: lightspeedInitialPhases(),
)

/**
 * Works in dp. The size is proportional to the shorter side over 430, capped at the magnitude,
 * then rounded. Example: 800×400 gives 400·200/430 = 186.05, so 186; 400×800 gives 176.7, so 177.
 */
fun lightspeedAdaptiveSpeedFontSize(width: Float, height: Float): Float {
    val magnitude = if (width > height) 200f else 190f
    return ((min(width, height) * magnitude) / 430f)
        .coerceAtMost(magnitude)
        .let { kotlin.math.round(it) }
}

/**
 * Keeps a 10% margin on each side. The frame spans 1.12 font sizes vertically and is centred 0.06
 * font sizes above the screen middle.
 */
fun lightspeedSpeedFrame(width: Float, height: Float, fontSize: Float): LightspeedRect =
    LightspeedRect(
        x = 0.10f * width,
        y = 0.5f * height - 0.62f * fontSize,
        width = 0.80f * width,
        height = 1.12f * fontSize,
    )

@Composable
fun LightspeedDashboardTheme(
    snapshot: ThemeDataSnapshot,
    speedUnit: SpeedUnitPreference,
    themeDataAccessEnabled: Boolean,
    renderingActive: Boolean,
    modifier: Modifier = Modifier,
    previewEnabled: Boolean = false,
    previewSpeedKilometersPerHour: Double = 0.0,
    previewAccelerationMetersPerSecondSquared: Double = 0.0,
    reduceMotion: Boolean = false,
    lowPowerMode: Boolean = false,
    previewAppearanceEnabled: Boolean = previewEnabled,
) {
    // Recomputed only when one of the listed inputs changes.
    val presentation = remember(
        snapshot,
        speedUnit,
        themeDataAccessEnabled,
        previewEnabled,
        previewSpeedKilometersPerHour,
        previewAccelerationMetersPerSecondSquared,
    ) {
        lightspeedPresentation(
            snapshot = snapshot,
            speedUnit = speedUnit,
            dataAccessEnabled = themeDataAccessEnabled,
            previewEnabled = previewEnabled,
            previewSpeedKilometersPerHour = previewSpeedKilometersPerHour,
            previewAccelerationMetersPerSecondSquared = previewAccelerationMetersPerSecondSquared,
        )
    }
    // Written by the gesture handler and read when the motion target is built.
    val compressed = remember { mutableStateOf(false) }
    // Clears a compression that was still held when interaction became disabled.
    LaunchedEffect(renderingActive, reduceMotion, previewAppearanceEnabled) {
        if (!renderingActive || reduceMotion || previewAppearanceEnabled) {
            compressed.value = false
        }
    }
    // Pressing has no effect while rendering is off, motion is reduced, or the preview appearance
    // is shown.
    val interactionEnabled = renderingActive && !reduceMotion && !previewAppearanceEnabled
    // A zero duration under reduced motion makes the warning tint switch instantly.
    val warningProgress by animateFloatAsState(
        targetValue = if (presentation.overLimit) 1f else 0f,
        animationSpec = tween(
            durationMillis = if (reduceMotion) 0 else 350,
            easing = CubicBezierEasing(0.25f, 0.1f, 0.25f, 1f),
        ),
        label = "lightspeed-warning",
    )
    // The compressed field from lightspeedPresentation is always false; it is replaced here.
    val target = presentation.motionTarget.copy(compressed = compressed.value && interactionEnabled)
    val motionState = lightspeedMotion(
        target = target,
        renderingActive = renderingActive,
        reduceMotion = reduceMotion,
        lowPowerMode = lowPowerMode,
    )
    val displayedSpeed = presentation.displayedSpeed.toFloat()
    BoxWithConstraints(
        modifier = modifier.fillMaxSize().background(LightspeedBackground).pointerInput(interactionEnabled) {
            awaitEachGesture {
                // requireUnconsumed = false lets a press start this gesture even if another
                // handler has already consumed it.
                val down = awaitFirstDown(requireUnconsumed = false)
                // When interaction is disabled, the gesture still waits for the release, so one
                // press ends one gesture.
                if (!interactionEnabled) {
                    waitForUpOrCancellation()
                    return@awaitEachGesture
                }
                // Taps that end within 50 ms do not compress.
                if (!awaitLightspeedMinimumPress(down.id)) return@awaitEachGesture
                compressed.value = true
                // The finally block clears the flag even if the wait is cancelled.
                try {
                    waitForUpOrCancellation()
                } finally {
                    compressed.value = false
                }
            }
        },
    ) {
        // The scene is drawn first, so the number below is drawn on top of it.
        LightspeedScene(motionState.value, warningProgress, Modifier.fillMaxSize())
        // maxWidth and maxHeight are in dp; the font size and frame below use dp numbers and are
        // converted later.
        val width = maxWidth.value
        val height = maxHeight.value
        val baseFontSize = lightspeedAdaptiveSpeedFontSize(width, height)
        val frame = lightspeedSpeedFrame(width, height, baseFontSize)
        val measurer = rememberTextMeasurer()
        val density = LocalDensity.current
        // Unavailable speed is shown as "0"; only the accessibility description tells the two
        // cases apart.
        val speedText = if (presentation.speedAvailable) displayedSpeed.roundToInt().toString() else "0"
        // Dp.toSp divides out the user font scale, so the number's pixel size follows the screen
        // and not the font setting.
        val fontSize = with(density) { baseFontSize.dp.toSp() }
        val style = TextStyle(
            fontSize = fontSize,
            fontWeight = FontWeight.Bold,
            fontFamily = dashboardSpeedFont,
            fontFeatureSettings = "tnum",
            platformStyle = PlatformTextStyle(includeFontPadding = false),
        )
        // The text is measured once at full size, only to work out how far it must shrink.
        val measured = measurer.measureMaodou(speedText, style, softWrap = false, maxLines = 1)
        // Fits the text into 96% of the frame on both axes and never enlarges it. The floor of 1
        // avoids division by zero for an empty measurement. Example: a 600 px frame and 700 px of
        // text give a scale of 0.823.
        val scale = with(density) {
            min(
                1f,
                min(
                    frame.width.dp.toPx() * 0.96f / max(measured.size.width, 1),
                    frame.height.dp.toPx() * 0.96f / max(measured.size.height, 1),
                ),
            )
        }
        Box(
            Modifier
                .offset(frame.x.dp, frame.y.dp)
                .width(frame.width.dp)
                .height(frame.height.dp)
                .semantics(mergeDescendants = false) {
                    // Gives the rounded speed and its unit, or a no-data phrase.
                    contentDescription = if (presentation.speedAvailable) {
                        "速度 ${displayedSpeed.roundToInt()} ${presentation.unitText}"
                    } else {
                        "速度，暂无数据"
                    }
                },
            contentAlignment = Alignment.Center,
        ) {
            MaodouText(
                text = speedText,
                color = LightspeedForeground,
                fontSize = fontSize * scale,
                fontWeight = FontWeight.Bold,
                fontFamily = dashboardSpeedFont,
                textAlign = TextAlign.Center,
                maxLines = 1,
                style = style,
            )
        }
    }
}

/**
 * produceState relaunches whenever the target or one of the flags changes, but keeps its current
 * value across relaunches. The streaks therefore carry on from where they are, while the frame
 * clock starts again.
 */
@Composable
private fun lightspeedMotion(
    target: LightspeedMotionTarget,
    renderingActive: Boolean,
    reduceMotion: Boolean,
    lowPowerMode: Boolean,
): State<LightspeedMotion> {
    // Built on every recomposition but used only as the first value.
    val initial = LightspeedMotion(0.0, 0.0, 0.0, lightspeedInitialPhases())
    return produceState(initial, target, renderingActive, reduceMotion, lowPowerMode) {
        // Static mode sets one value and returns without starting a frame loop.
        if (!renderingActive || reduceMotion) {
            value = lightspeedStaticMotion(value, target)
            return@produceState
        }
        // Zero means no frame has been seen yet, so the first frame advances by 0.
        var previous = 0L
        var accumulated = 0.0
        while (isActive) {
            withFrameNanos { now ->
                val delta = if (previous == 0L) 0.0 else (now - previous) / 1_000_000_000.0
                previous = now
                accumulated += max(0.0, delta)
                // In low-power mode the motion is advanced at most about 30 times per second.
                if (!lowPowerMode || accumulated >= 0.20 / 6.0) {
                    // All the time gathered since the last update is passed in; lightspeedAdvance
                    // caps it at 50 ms.
                    value = lightspeedAdvance(value, target, accumulated)
                    accumulated = 0.0
                }
            }
        }
    }
}

@Composable
private fun LightspeedScene(motion: LightspeedMotion, warningProgress: Float, modifier: Modifier) {
    Canvas(modifier) {
        val cx = size.width * 0.5f
        val cy = size.height * 0.5f
        val centre = Offset(cx, cy)
        val expansion = lightspeedExpansion(
            speed = motion.smoothSpeed,
            compression = motion.compression,
        ).toFloat()
        val lengthFraction = lightspeedLengthFraction(motion.smoothSpeed, motion.burst).toFloat()
        val visibleStreakCount = lightspeedVisibleStreakCount(motion.smoothSpeed)
        val baseline = min(size.width, size.height)
        // Scales streaks against a 430 dp reference side, never below 35%.
        val streakScale = max(0.35f, baseline / 430.dp.toPx())
        val baseLength = 1.8f * streakScale * 1.dp.toPx()
        val baseWidth = 0.45f * 1.dp.toPx()
        // Only the first visibleStreakCount indices are drawn. The hidden ones keep advancing, so
        // they reappear mid-flight.
        repeat(visibleStreakCount) { index ->
            val angle = lightspeedAngle(index)
            val edge = lightspeedEdgeDistance(index, size.width.toDouble(), size.height.toDouble())
            val phase = motion.phases[index]
            // The edge distance makes radius-fraction 1 land on the screen edge along each angle.
            val radius = (edge * lightspeedRadius(phase) * expansion).toFloat()
            // Width grows with phase from 0.4 to 2.6 scaled dp, is floored at baseWidth, and is
            // then reduced to 60%.
            val streakWidth = max(
                baseWidth,
                (phase.toFloat() * 2.2f + 0.4f) * streakScale * 1.dp.toPx(),
            ) * 0.60f
            val length = max(baseLength, radius * lengthFraction)
            val head = Offset(
                cx + cos(angle).toFloat() * radius,
                cy + sin(angle).toFloat() * radius,
            )
            // Colours cycle through the three palette entries by index.
            val baseColour = LightspeedPalette[index % LightspeedPalette.size]
            val complementaryHead = lightspeedMix(baseColour, LightspeedDanger, warningProgress)
            val tailColour = lightspeedMix(LightspeedForeground, LightspeedDanger, warningProgress)
            // Rotating about the head turns a horizontal bar that ends at the head into a radial
            // streak. It fades in from transparent at its inner end and ends in the tail colour at
            // the outer tip.
            rotate((angle * 180.0 / PI).toFloat(), pivot = head) {
                drawRoundRect(
                    brush = Brush.horizontalGradient(
                        0f to complementaryHead.copy(alpha = 0f),
                        0.65f to complementaryHead,
                        1f to tailColour,
                        startX = head.x - length,
                        endX = head.x,
                    ),
                    topLeft = Offset(head.x - length, head.y - streakWidth * 0.5f),
                    size = Size(length, streakWidth),
                    cornerRadius = CornerRadius(length * 0.03f, streakWidth * 0.5f),
                )
            }
        }
        // The gradient radius is half the square's diagonal, so it reaches transparent at the
        // corners. The dark centre hides streaks behind the speed number.
        val vignetteRadius = min(size.width, size.height) * 0.72f
        drawRect(
            brush = Brush.radialGradient(
                0f to LightspeedBackground,
                0.30f to LightspeedBackground.copy(alpha = 0.88f),
                1f to Color.Transparent,
                center = centre,
                radius = vignetteRadius * 0.70710678f,
            ),
            topLeft = centre - Offset(vignetteRadius * 0.5f, vignetteRadius * 0.5f),
            size = Size(vignetteRadius, vignetteRadius),
        )
    }
}

/**
 * Linear interpolation of each channel, with progress clamped to 0..1.
 */
private fun lightspeedMix(from: Color, to: Color, progress: Float): Color {
    val clamped = progress.coerceIn(0f, 1f)
    return Color(
        red = from.red + (to.red - from.red) * clamped,
        green = from.green + (to.green - from.green) * clamped,
        blue = from.blue + (to.blue - from.blue) * clamped,
        alpha = from.alpha + (to.alpha - from.alpha) * clamped,
    )
}

/**
 * Returns true only if the pointer is still pressed after 50 ms. withTimeoutOrNull gives null on
 * timeout, while a release sets released and returns a non-null Unit. Listening on the Final pass
 * lets other handlers see each event first.
 */
private suspend fun AwaitPointerEventScope.awaitLightspeedMinimumPress(
    pointerId: PointerId,
): Boolean {
    var released = false
    val elapsed = withTimeoutOrNull(50L) {
        while (true) {
            val event = awaitPointerEvent(PointerEventPass.Final)
            val change = event.changes.firstOrNull { it.id == pointerId }
            if (change == null || !change.pressed) {
                released = true
                return@withTimeoutOrNull
            }
        }
    }
    return elapsed == null && !released
}

/**
 * Sets the size of every phase array and the upper limit on visible streaks.
 */
private const val LightspeedStreakCount = 128
private val LightspeedBackground = Color(0xFF000000)
private val LightspeedForeground = Color(0xFFFCF8FF)
private val LightspeedViolet = Color(0xFF7937FF)
private val LightspeedPink = Color(0xFFF294EB)
private val LightspeedIce = Color(0xFFD5CCFF)
private val LightspeedDanger = Color(0xFFFF453A)
private val LightspeedPalette = arrayOf(LightspeedViolet, LightspeedPink, LightspeedIce)
val LightspeedDashboardRequirements = setOf(
    ThemeDataRequirement.SPEED,
    ThemeDataRequirement.NAVIGATION,
)

/**
 * Holds a rectangle whose coordinates this file treats as dp.
 */
data class LightspeedRect(val x: Float, val y: Float, val width: Float, val height: Float)
