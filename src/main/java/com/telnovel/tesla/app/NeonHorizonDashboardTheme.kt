/*
 * Draws a full-screen driving dashboard: an animated horizon scene with a heads-up overlay on top
 * showing speed, gear, navigation, battery, range and power. neonHorizonPresentation first turns
 * each snapshot into a NeonHorizonPresentation of display-ready values. It fills in sample data
 * for previews and masks live values when data access is off. A per-frame loop in
 * rememberNeonHorizonMotion eases a NeonHorizonMotion state through neonHorizonAdvanceMotion, and
 * NeonHorizonScene redraws its size-cached terrain and moving road markings from that state on
 * every frame. Every HUD box is placed by absolute dp offsets that neonHorizonLayout derives from
 * the safe-area size and orientation.
 */
package com.telnovel.tesla.app

import android.animation.ValueAnimator
import android.graphics.Paint
import androidx.annotation.DrawableRes
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import com.telnovel.tesla.R
import com.telnovel.tesla.model.ManeuverArtworkSnapshot
import com.telnovel.tesla.model.PresentationSource
import com.telnovel.tesla.model.SpeedUnitPreference
import com.telnovel.tesla.model.ThemeDataRequirement
import com.telnovel.tesla.model.ThemeDataSnapshot
import com.telnovel.tesla.model.navigationManeuverArtwork
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.theme.MaodouFonts
import com.telnovel.tesla.ui.theme.measureMaodou
import kotlinx.coroutines.isActive
import java.util.Locale
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Identifier string for this theme, kept separate from the display strings below.
 */
internal const val NeonHorizonThemeId = "neon-horizon"

/**
 * Snapshot data groups this theme reads: speed and acceleration, vehicle fields such as gear,
 * battery, range and power, and the navigation maneuver.
 */
internal val NeonHorizonRequirements: Set<ThemeDataRequirement> = setOf(
    ThemeDataRequirement.SPEED,
    ThemeDataRequirement.VEHICLE,
    ThemeDataRequirement.NAVIGATION,
)

/**
 * Fixed palette. Accent and pink shift toward NeonWarning as the over-limit warning rises, and the
 * battery colors are picked by neonHorizonBatteryColor.
 */
private val NeonBackground = Color.Black
private val NeonForeground = Color(0xFFF8F5FF)
private val NeonHud = Color.White
/**
 * Colour of the unfilled power track, drawn under the white fill line.
 */
private val NeonTrack = Color(0xFF302939)
private val NeonViolet = Color(0xFFAE4CFA)
private val NeonPink = Color(0xFFF282F5)
private val NeonWarning = Color(0xFFFF5869)
/**
 * Battery tint for percentages from 10 up to but not including 20; below 10 NeonCriticalBattery is
 * used instead.
 */
private val NeonLowBattery = Color(0xFFFFE100)
private val NeonCriticalBattery = Color(0xFFFF4A4A)

/**
 * Entry composable: reduces the inputs to a presentation, eases power progress and motion, then
 * stacks the full-bleed scene under a HUD laid out inside the safe area. When active is false,
 * motion and power animation are frozen to their targets.
 */
@Composable
internal fun NeonHorizonDashboardTheme(
    snapshot: ThemeDataSnapshot,
    speedUnit: SpeedUnitPreference,
    modifier: Modifier = Modifier,
    dataAccessEnabled: Boolean = true,
    active: Boolean = true,
    previewEnabled: Boolean = snapshot.presentationSource == PresentationSource.PREVIEW_DEFAULT,
    previewAppearanceEnabled: Boolean = previewEnabled,
    laneGuidanceContent: (@Composable BoxScope.() -> Unit)? = null,
) {
    // Keyed on every input that affects the result, so a new presentation is built only when the
    // snapshot, unit, data access or preview flag changes, not on every recomposition.
    val presentation = remember(snapshot, speedUnit, dataAccessEnabled, previewEnabled) {
        neonHorizonPresentation(
            snapshot = snapshot,
            speedUnit = speedUnit,
            dataAccessEnabled = dataAccessEnabled,
            previewEnabled = previewEnabled,
        )
    }
    // Animation is off when the theme is inactive or the system animator duration scale is zero,
    // because areAnimatorsEnabled returns false in that case.
    val animationEnabled = active && ValueAnimator.areAnimatorsEnabled()
    // The speed readout is taken straight from the presentation without interpolation. Only power
    // progress and scene motion are eased.
    val animatedSpeed = presentation.speed
    // In RPM mode the bar fraction comes from dashboardRPMProgress. Otherwise it is the absolute
    // power over the 200 kW maximum, capped at 1.
    val targetPowerProgress = if (presentation.vehicle.rpmDisplayEnabled) {
        dashboardRPMProgress(presentation.powerKilowatts?.toDouble())
    } else {
        // abs makes regeneration fill the bar like drive power. For example -50 kW gives 50/200 =
        // 0.25, and 260 kW is capped at 1. Unknown power counts as 0.
        min(1f, abs(presentation.powerKilowatts ?: 0f) / NeonPowerMaximumKilowatts.toFloat())
    }
    // A 200 ms tween smooths live changes. With animation off, or with power unknown, snap jumps
    // straight to the target so the bar never animates toward a placeholder value.
    val powerProgress by animateFloatAsState(
        targetValue = targetPowerProgress,
        animationSpec = if (animationEnabled && presentation.powerKilowatts != null) {
            tween(durationMillis = 200)
        } else {
            snap()
        },
        label = "neon-horizon-power-progress",
    )
    // Motion is driven by the unconverted km/h speed, so markings and halo respond the same
    // whichever speed unit is selected.
    val motion = rememberNeonHorizonMotion(
        presentation = presentation,
        active = animationEnabled,
    )
    // The outer box paints black and clips to its bounds, because terrain and road lines are drawn
    // past the canvas edges.
    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .clipToBounds()
            .background(NeonBackground),
    ) {
        // The scene fills the whole screen, including areas under system bars. Only the HUD below
        // is inset.
        NeonHorizonScene(
            motion = motion,
            modifier = Modifier.fillMaxSize(),
        )
        // A second constraints box is needed because the HUD must measure the area left after
        // safe-drawing insets, while the scene uses the full size.
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .then(
                    if (previewAppearanceEnabled) {
                        Modifier
                    } else {
                        Modifier.windowInsetsPadding(WindowInsets.safeDrawing)
                    },
                ),
        ) {
            val width = maxWidth.value
            val height = maxHeight.value
            // maxWidth and maxHeight are read as plain dp floats, so every layout value is in dp
            // and the layout is recomputed only when the available size changes.
            val layout = remember(width, height) {
                neonHorizonLayout(width, height)
            }
            NeonHorizonHud(
                layout = layout,
                presentation = presentation,
                displayedSpeed = animatedSpeed,
                powerProgress = powerProgress,
                laneGuidanceContent = laneGuidanceContent,
            )
        }
    }
}

/**
 * Keeps a NeonHorizonMotion in state and, while active and moving, replaces it once per frame with
 * an eased step toward the current presentation.
 */
@Composable
private fun rememberNeonHorizonMotion(
    presentation: NeonHorizonPresentation,
    active: Boolean,
): NeonHorizonMotion {
    // Not keyed, so the presentation only seeds the first value. After that, every change reaches
    // the state through the effect below.
    val motion = remember {
        mutableStateOf(
            NeonHorizonMotion(
                smoothSpeed = presentation.speedKilometersPerHour,
                warning = if (presentation.overLimit) 1f else 0f,
            ),
        )
    }
    // The effect restarts whenever activity, target speed, acceleration or the over-limit flag
    // changes, and each restart begins a fresh frame loop with its own timestamp.
    LaunchedEffect(
        active,
        presentation.speedKilometersPerHour,
        presentation.acceleration,
        presentation.overLimit,
    ) {
        // At a standstill or when inactive, the state snaps to its targets and burst is cleared,
        // so no per-frame loop runs. Phase is kept, which leaves the road markings frozen in
        // place.
        if (!active || presentation.speedKilometersPerHour == 0f) {
            motion.value = motion.value.copy(
                smoothSpeed = presentation.speedKilometersPerHour,
                burst = 0f,
                warning = if (presentation.overLimit) 1f else 0f,
            )
            return@LaunchedEffect
        }
        // Zero marks that no frame has been seen yet. The first frame of each loop only records
        // its time, so it never produces a huge delta measured from zero.
        var previousFrameTimeNanos = 0L
        while (isActive) {
            // withFrameNanos suspends until the next display frame, which paces the loop to the
            // refresh rate. Cancellation ends it when the key set changes or the composable
            // leaves.
            withFrameNanos { frameTimeNanos ->
                if (previousFrameTimeNanos != 0L) {
                    motion.value = neonHorizonAdvanceMotion(
                        motion = motion.value,
                        targetSpeed = presentation.speedKilometersPerHour,
                        targetAcceleration = presentation.acceleration,
                        overLimit = presentation.overLimit,
                        deltaSeconds = ((frameTimeNanos - previousFrameTimeNanos) / 1e9).toFloat(),
                    )
                }
                // Frame deltas are clamped later in neonHorizonAdvanceMotion, so a long gap such
                // as a resumed screen advances motion by at most 0.05 s.
                previousFrameTimeNanos = frameTimeNanos
            }
        }
    }
    // Reading the state here recomposes the caller each time the loop publishes a frame. The scene
    // then picks up the new value through rememberUpdatedState.
    return motion.value
}

/**
 * Paints the background scene: halo, sun, terrain, dotted field, reflection, glowing road edges,
 * horizon line and moving markings, then darkens the lower half with a fade.
 */
@Composable
private fun NeonHorizonScene(
    motion: NeonHorizonMotion,
    modifier: Modifier = Modifier,
) {
    // The draw lambda reads this state rather than the parameter, so new motion triggers only a
    // redraw and does not rebuild the cached paths.
    val currentMotion = rememberUpdatedState(motion)
    Box(
        modifier.drawWithCache {
            // Horizon sits at 64% of the height in landscape and 60% in portrait, the same
            // fractions neonHorizonLayout stores as horizon.
            val isLandscape = size.width > size.height
            val horizon = size.height * if (isLandscape) 0.64f else 0.60f
            // Building the terrain paths takes several thousand line segments, so they are rebuilt
            // only when the draw size changes, not on each frame.
            val terrainPaths = neonTerrainPaths(size.width, size.height, horizon)
            // Reference scale for the fine stroke widths: 1 px per 1300 px of the short side, with
            // a floor of a fraction of a dp.
            val scale = min(size.width, size.height) / 1300f
            onDrawBehind {
                val frame = currentMotion.value
                // As warning goes from 0 to 1, both colours blend toward NeonWarning. At warning
                // 0.5 they sit halfway between their normal colour and the warning red.
                val accent = lerpNeonColor(NeonViolet, NeonWarning, frame.warning)
                val pink = lerpNeonColor(NeonPink, NeonWarning, frame.warning)
                drawNeonHalo(horizon = horizon, motion = frame, accent = accent, pink = pink)
                drawNeonSun(horizon = horizon, accent = accent, pink = pink)
                drawPath(
                    path = terrainPaths.terrain,
                    color = accent.copy(alpha = 0.55f),
                    style = Stroke(width = maxOf(0.3f * density, scale)),
                )
                // This path is drawn with a dash effect of 1 dp on and 3 dp off, so its vertical
                // polylines appear as rows of dots.
                drawPath(
                    path = terrainPaths.dots,
                    color = pink.copy(alpha = 0.68f),
                    style = Stroke(
                        width = maxOf(0.45f * density, min(size.width, size.height) / 950f),
                        pathEffect = PathEffect.dashPathEffect(
                            intervals = floatArrayOf(1f * density, 3f * density),
                        ),
                    ),
                )
                // Mirror image below the horizon, drawn faint at 22% alpha.
                drawPath(
                    path = terrainPaths.reflection,
                    color = accent.copy(alpha = 0.22f),
                    style = Stroke(width = maxOf(0.3f * density, scale)),
                )
                // The platform Paint is used for setShadowLayer, which gives the two road edges a
                // blurred accent glow that Compose stroke styles do not offer.
                drawIntoCanvas { canvas ->
                    val canvasPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                        color = pink.toArgb()
                        style = Paint.Style.STROKE
                        strokeWidth = maxOf(density, size.height * 0.003f)
                        setShadowLayer(5f * density, 0f, 0f, accent.copy(alpha = 0.80f).toArgb())
                    }
                    // Each edge runs from just beside the centre of the horizon (47.6% and 52.4%
                    // of the width) to a point 2% of the width beyond the bottom corner, so the
                    // road appears to widen toward the viewer.
                    canvas.nativeCanvas.drawLine(size.width * 0.476f, horizon, size.width * -0.020f, size.height, canvasPaint)
                    canvas.nativeCanvas.drawLine(size.width * 0.524f, horizon, size.width * 1.020f, size.height, canvasPaint)
                }
                drawLine(
                    color = pink,
                    start = Offset(0f, horizon),
                    end = Offset(size.width, horizon),
                    strokeWidth = maxOf(0.3f * density, scale),
                )
                // Markings go after the road lines and before the fade, so the gradient darkens
                // them too.
                drawNeonRoadMarkings(horizon = horizon, motion = frame, accent = accent)
                // Covers from the horizon to the bottom: transparent at the horizon, 20% black at
                // 40% of the way down, fully black at the bottom edge.
                drawRect(
                    brush = Brush.verticalGradient(
                        0f to NeonBackground.copy(alpha = 0f),
                        0.40f to NeonBackground.copy(alpha = 0.20f),
                        1f to NeonBackground,
                        startY = horizon,
                        endY = size.height,
                    ),
                    topLeft = Offset(0f, horizon),
                    size = Size(size.width, size.height - horizon),
                )
            }
        },
    )
}

/**
 * Holds the three size-dependent paths that NeonHorizonScene caches per draw size.
 */
private data class NeonTerrainPaths(
    val terrain: Path,
    val dots: Path,
    val reflection: Path,
)

/**
 * Traces mirrored mountain ranges on both sides of the road. For each side there are 24 ridge
 * polylines of 101 samples for terrain and reflection, plus 62 columns of 51 points that become
 * the dotted field.
 */
private fun neonTerrainPaths(
    width: Float,
    height: Float,
    horizon: Float,
): NeonTerrainPaths {
    val terrain = Path()
    val dots = Path()
    val reflection = Path()
    /**
     * -1 builds the left range and 1 the right. side also shifts the wave phase, so the two ranges
     * are not exact mirrors.
     */
    for (side in listOf(-1f, 1f)) {
        for (ridge in 0 until 24) {
            // Ridges are numbered from 1/24 to 1, never 0, so even the nearest ridge has depth
            // above the 0.05 minimum.
            val normalizedRidge = (ridge + 1).toFloat() / 24f
            for (sample in 0..100) {
                val horizontalProgress = sample / 100f
                val point = neonTerrainPoint(
                    width = width,
                    height = height,
                    horizon = horizon,
                    horizontalProgress = horizontalProgress,
                    ridgeProgress = normalizedRidge,
                    side = side,
                )
                // Reflects about the horizon at 34% height: a point h above the horizon lands
                // 0.34h below it. For example horizon 300 and y 250 give 402 - 85 = 317.
                val reflectedPoint = Offset(point.x, horizon * 1.34f - point.y * 0.34f)
                // Sample 0 starts a new subpath for each ridge, so consecutive ridges are not
                // joined by a stray segment.
                if (sample == 0) {
                    terrain.moveTo(point.x, point.y)
                    reflection.moveTo(reflectedPoint.x, reflectedPoint.y)
                } else {
                    terrain.lineTo(point.x, point.y)
                    reflection.lineTo(reflectedPoint.x, reflectedPoint.y)
                }
            }
        }
        // Samples 1 to 62 of 62 skip the column at the road edge, where terrain height is zero.
        for (sample in 1 until 63) {
            val horizontalProgress = sample / 62f
            // Each dotted column runs from ridge progress 0 to 1 at one horizontal position,
            // crossing all ridges.
            for (ridge in 0..50) {
                val point = neonTerrainPoint(
                    width = width,
                    height = height,
                    horizon = horizon,
                    horizontalProgress = horizontalProgress,
                    ridgeProgress = ridge / 50f,
                    side = side,
                )
                if (ridge == 0) {
                    dots.moveTo(point.x, point.y)
                } else {
                    dots.lineTo(point.x, point.y)
                }
            }
        }
    }
    return NeonTerrainPaths(terrain = terrain, dots = dots, reflection = reflection)
}

/**
 * Maps a horizontal position and a ridge depth to a screen point on one side of the road. x
 * spreads outward with depth, and y rises above the horizon by a layered sine wave.
 */
private fun neonTerrainPoint(
    width: Float,
    height: Float,
    horizon: Float,
    horizontalProgress: Float,
    ridgeProgress: Float,
    side: Float,
): Offset {
    // Quadratic depth packs the near ridges together and spreads the far ones: progress 0.5 gives
    // 0.05 + 0.95 × 0.25 = 0.2875.
    val depth = 0.05f + 0.95f * ridgeProgress * ridgeProgress
    // Both sine terms are raised to even powers, so each lies between 0 and 1. The wave therefore
    // ranges from 0.30 to 1.0 and never dips below the horizon.
    val ridgeWave = 0.30f +
        0.40f * sin(horizontalProgress * 11f + ridgeProgress * 4f + side).pow(2) +
        0.30f * sin(horizontalProgress * 23f - ridgeProgress * 6f).pow(6)
    // At full depth and horizontal progress 1, x reaches 0.5w ± 0.705w, beyond the canvas. The
    // final sine ramps height from 0 at the road edge to full once horizontal progress reaches
    // 0.25.
    return Offset(
        x = width * 0.5f + side * (width * 0.045f + width * horizontalProgress * 0.660f) * depth,
        y = horizon - height * 0.12f * ridgeWave * depth * sin(minOf(1f, horizontalProgress * 4f) * (Math.PI.toFloat() / 2f)),
    )
}

/**
 * Linear per-channel blend of two colours. The fraction is clamped to 0..1, so an overshooting
 * warning value cannot extrapolate past either colour.
 */
private fun lerpNeonColor(start: Color, end: Color, fraction: Float): Color {
    val amount = fraction.coerceIn(0f, 1f)
    return Color(
        red = start.red + (end.red - start.red) * amount,
        green = start.green + (end.green - start.green) * amount,
        blue = start.blue + (end.blue - start.blue) * amount,
        alpha = start.alpha + (end.alpha - start.alpha) * amount,
    )
}

/**
 * Draws a radial glow centred on the horizon, stretched wider by speed and taller and wider by the
 * braking burst.
 */
private fun DrawScope.drawNeonHalo(
    horizon: Float,
    motion: NeonHorizonMotion,
    accent: Color,
    pink: Color,
) {
    val left = size.width * 0.14f
    // The oval is 58% of the height tall and starts 29% above the horizon, so its centre sits
    // exactly on the horizon line.
    val top = horizon - size.height * 0.29f
    val width = size.width * 0.72f
    val height = size.height * 0.58f
    val center = Offset(left + width * 0.5f, top + height * 0.5f)
    // At 120 km/h or more, speed widens the oval by 12%. A full burst adds 10% more, so the widest
    // it gets is 1.22 times its width.
    val scaleX = 1f + min(1f, motion.smoothSpeed / 120f) * 0.12f + motion.burst * 0.10f
    // Vertical stretch comes only from the burst, up to 18%.
    val scaleY = 1f + motion.burst * 0.18f
    // Scaling about the oval's own centre keeps the glow anchored on the horizon as it grows.
    scale(scaleX = scaleX, scaleY = scaleY, pivot = center) {
        drawOval(
            brush = Brush.radialGradient(
                0f to pink.copy(alpha = 0.55f),
                0.36f to accent.copy(alpha = 0.16f),
                1f to accent.copy(alpha = 0f),
                center = center,
                radius = maxOf(width, height) * 0.5f,
            ),
            topLeft = Offset(left, top),
            size = Size(width, height),
        )
    }
}

/**
 * Draws the sun as a dome sitting on the horizon, filled with a vertical pink-to-accent gradient.
 */
private fun DrawScope.drawNeonSun(
    horizon: Float,
    accent: Color,
    pink: Color,
) {
    // Radius is 4.7% of the width, capped at 9% of the height, so a short wide screen does not get
    // an oversized sun.
    val radius = min(size.width * 0.047f, size.height * 0.090f)
    val left = size.width * 0.5f - radius
    // Raising the circle top by only 0.68 of the radius leaves most of the circle below the
    // horizon. Only the cap above it is outlined.
    val top = horizon - radius * 0.68f
    val diameter = radius * 2f
    // Works out to the horizon itself, so the flat base of the dome lies on the horizon line.
    val baseY = radius * 0.68f + top
    val path = Path().apply {
        moveTo(left, baseY)
        // A 144° sweep starting at 198° (angles measured clockwise from the positive x axis)
        // traces the upper part of the circle. Its ends land close to the base line, and the
        // closing lines then square the dome off there.
        arcTo(
            rect = Rect(left, top, left + diameter, top + diameter),
            startAngleDegrees = 198f,
            sweepAngleDegrees = 144f,
            forceMoveTo = false,
        )
        lineTo(left + diameter, baseY)
        close()
    }
    // The gradient runs from the dome top to one radius below the horizon, so only its upper part
    // is visible inside the dome.
    drawPath(
        path = path,
        brush = Brush.verticalGradient(
            colors = listOf(pink, accent),
            startY = top,
            endY = top + radius * 1.68f,
        ),
    )
}

/**
 * Draws trapezoid lane markings down the centre of the road, placed by neonHorizonRoadDepth so
 * they slide toward the viewer as phase advances.
 */
private fun DrawScope.drawNeonRoadMarkings(
    horizon: Float,
    motion: NeonHorizonMotion,
    accent: Color,
) {
    // Speed fraction reaches 1 at 120 km/h. Negative smoothed speeds are clamped to 0.
    val speedFraction = min(1f, max(0f, motion.smoothSpeed / 120f))
    // Between 8 and 14 markings: 0 km/h gives 8, 60 km/h gives floor(3) + 8 = 11, and 120 km/h or
    // more gives 14.
    val markingCount = floor(speedFraction * 6f).toInt() + 8
    repeat(markingCount) { index ->
        val depth = neonHorizonRoadDepth(motion.phase, index, markingCount)
        // Width and height grow with depth, so distant markings are thin and near ones wide.
        // Floors of 0.45 dp and 0.7 dp keep far ones visible.
        val markWidth = maxOf(0.45f * density, size.width * 0.007f * depth)
        val markHeight = maxOf(0.7f * density, (size.height - horizon) * 0.21f * depth)
        val centerX = size.width * 0.5f
        // Depth runs from 0.012 to below 1, so every marking starts on or just below the horizon
        // and above the bottom edge.
        val top = horizon + (size.height - horizon) * depth
        // A narrower top edge (0.36 of the width on each side of centre, against 0.5 at the
        // bottom) gives each marking a perspective taper.
        drawPath(
            path = Path().apply {
                moveTo(centerX - markWidth * 0.36f, top)
                lineTo(centerX + markWidth * 0.36f, top)
                lineTo(centerX + markWidth * 0.5f, top + markHeight)
                lineTo(centerX - markWidth * 0.5f, top + markHeight)
                close()
            },
            color = accent,
        )
    }
}

/**
 * Places every HUD element at absolute dp offsets taken from the layout. Each element replaces its
 * semantics with a single description and state, so screen readers announce whole values.
 */
@Composable
private fun NeonHorizonHud(
    layout: NeonHorizonLayout,
    presentation: NeonHorizonPresentation,
    displayedSpeed: Float,
    powerProgress: Float,
    laneGuidanceContent: (@Composable BoxScope.() -> Unit)?,
) {
    // Negative speeds show as 0. Rounding is to the nearest whole unit.
    val speedText = displayedSpeed.coerceAtLeast(0f).roundToInt().toString()
    val density = LocalDensity.current
    val speedTextStyle = TextStyle(
        fontSize = layout.speedSize.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = dashboardSpeedFont,
        fontFeatureSettings = "tnum",
        lineHeight = 1.em,
        platformStyle = PlatformTextStyle(includeFontPadding = false),
    )
    // The text is measured at full layout size with the same style, so it can be scaled down to
    // fit the box.
    val measuredSpeedText = rememberTextMeasurer().measureMaodou(
        speedText,
        speedTextStyle,
        softWrap = false,
        maxLines = 1,
    )
    // Shrinks the font, never enlarges it, until the text fits 96% of the box in both directions.
    // For example, a box 240 dp wide at density 2 allows 460.8 px; a 600 px-wide measurement gives
    // scale 0.768.
    val speedTextScale = min(
        1f,
        min(
            with(density) { layout.speedWidth.dp.toPx() * 0.96f } / measuredSpeedText.size.width.coerceAtLeast(1),
            with(density) { layout.speedHeight.dp.toPx() * 0.96f } / measuredSpeedText.size.height.coerceAtLeast(1),
        ),
    )
    Box(modifier = Modifier.fillMaxSize()) {
        Box(
            modifier = Modifier
                .offset(x = layout.speedLeft.dp, y = layout.speedTop.dp)
                .requiredSize(width = layout.speedWidth.dp, height = layout.speedHeight.dp)
                .clearAndSetSemantics {
                    contentDescription = "速度"
                    // An unknown speed is announced with the shared placeholder string even though
                    // 0 is drawn.
                    stateDescription = if (presentation.speedKnown) {
                        displayedSpeed.roundToInt().toString()
                    } else {
                        "暂无数据"
                    }
                },
            contentAlignment = Alignment.Center,
        ) {
            MaodouText(
                text = speedText,
                color = NeonForeground,
                fontSize = (layout.speedSize * speedTextScale).sp,
                textAlign = TextAlign.Center,
                softWrap = false,
                maxLines = 1,
                style = speedTextStyle,
            )
        }
        Box(
            modifier = Modifier
                .offset(x = layout.gearLeft.dp, y = layout.gearTop.dp)
                .requiredSize(width = layout.gearWidth.dp, height = layout.gearHeight.dp)
                .clearAndSetSemantics {
                    // When gear display is off the box shows the brand logo instead, so its
                    // description becomes the brand name, or empty if there is none.
                    contentDescription = if (presentation.vehicle.gearDisplayEnabled) "挡位" else presentation.vehicle.brandName.orEmpty()
                    stateDescription = if (presentation.vehicle.gearDisplayEnabled) {
                        if (presentation.gearKnown) presentation.gearText else "暂无数据"
                    } else {
                        ""
                    }
                },
            contentAlignment = Alignment.Center,
        ) {
            // An unknown gear is drawn as the fallback text at half alpha.
            if (presentation.vehicle.gearDisplayEnabled) {
                MaodouText(
                    text = presentation.gearText,
                    color = NeonHud.copy(alpha = if (presentation.gearKnown) 1f else 0.5f),
                    fontSize = layout.gearFontSize.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = MaodouFonts.numeric,
                    textAlign = TextAlign.Center,
                    maxLines = 1,
                )
            } else {
                // The logo is 80% of the gear box's shorter side.
                DashboardBrandLogo(
                    vehicle = presentation.vehicle,
                    modifier = Modifier.size((min(layout.gearWidth, layout.gearHeight) * 0.80f).dp),
                )
            }
        }
        NeonNavigationHud(
            presentation = presentation,
            layout = layout,
            modifier = Modifier
                .offset(x = layout.margin.dp, y = layout.navigationTop.dp)
                .requiredSize(
                    width = layout.navigationWidth.dp,
                    height = layout.navigationHeight.dp,
                ),
        )
        // Battery and range appear together only when the vehicle enables battery display.
        // Otherwise the same area holds the sport badge.
        if (presentation.vehicle.batteryDisplayEnabled) {
            NeonBatteryMetric(
                presentation = presentation,
                modifier = Modifier
                    .offset(x = layout.batteryLeft.dp, y = layout.batteryTop.dp)
                    .requiredSize(width = layout.batteryWidth.dp, height = layout.batteryHeight.dp)
                    .alpha(if (presentation.batteryPercent != null || presentation.rangeKnown) 1f else 0.5f),
            )
            MaodouText(
                text = presentation.rangeText,
                modifier = Modifier
                    .offset(x = layout.margin.dp, y = layout.metricTop.dp)
                    .requiredSize(width = layout.rangeWidth.dp, height = (layout.detailSize * 1.6f).dp)
                    .clearAndSetSemantics {
                        contentDescription = "续航"
                        // rangeText always holds a number (0 when unknown), so the spoken state
                        // substitutes the placeholder string in that case.
                        stateDescription = if (presentation.rangeKnown) presentation.rangeText else "暂无数据"
                    },
                color = presentation.batteryColor,
                fontSize = (layout.detailSize * 1.25f).sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                style = TextStyle(
                    fontFamily = MaodouFonts.text,
                    fontFeatureSettings = "tnum",
                ),
            )
        } else {
            // Height from the battery row's top to the lower of the battery bottom and the range
            // text bottom. With detailSize 19 this gives 64.6 - 1.9 = 62.7.
            val detailHeight = max(
                layout.batteryTop + layout.batteryHeight,
                layout.metricTop + layout.detailSize * 1.6f,
            ) - layout.batteryTop
            // Badge keeps a 3:1 aspect: as wide as the wider of battery and range, but no wider
            // than three times the detail height. For example min(280, 188.1) = 188.1 wide by 62.7
            // tall.
            val sportWidth = min(max(layout.batteryWidth, layout.rangeWidth), detailHeight * 3f)
            val sportHeight = sportWidth / 3f
            // The x offset centres the badge across the wider of the two rows, and the y offset
            // centres it vertically within the detail height.
            DashboardBrandSport(
                vehicle = presentation.vehicle,
                modifier = Modifier
                    .offset(
                        x = (layout.margin + (max(layout.batteryWidth, layout.rangeWidth) - sportWidth) / 2f).dp,
                        y = (layout.batteryTop + (detailHeight - sportHeight) / 2f).dp,
                    )
                    .size(width = sportWidth.dp, height = sportHeight.dp),
            )
        }
        // The power metric fills the whole HUD box itself, so it is placed without an offset here.
        NeonPowerMetric(
            layout = layout,
            presentation = presentation,
            progress = powerProgress,
        )
        // The lane slot appears only when the caller provides content. Its box is sized and
        // anchored by the layout.
        if (laneGuidanceContent != null) {
            Box(
                modifier = Modifier
                    .offset(x = layout.laneLeft.dp, y = layout.laneTop.dp)
                    .requiredSize(width = layout.laneWidth.dp, height = layout.laneHeight.dp),
                contentAlignment = Alignment.TopStart,
                content = laneGuidanceContent,
            )
        }
    }
}

/**
 * Shows the next maneuver as an icon and two text lines. Nothing is composed when distance or road
 * text is missing, which is how inactive navigation hides the block.
 */
@Composable
private fun NeonNavigationHud(
    presentation: NeonHorizonPresentation,
    layout: NeonHorizonLayout,
    modifier: Modifier = Modifier,
) {
    val distanceText = presentation.navigationDistanceText ?: return
    val roadText = presentation.navigationRoadText ?: return
    val artwork = presentation.navigationArtwork
    val sharedIcon = rememberNavigationManeuverPainter(artwork.sharedArtwork)
    val hasArtwork = artwork.kind != NeonManeuverArtworkKind.NONE
    // Visible icon width after cutting the drawable's transparent side margins. For example, the
    // turn-right insets on a 115.2 dp icon leave 115.2 × (1 - 0.2734375) ≈ 83.7 dp.
    val iconWidth = if (hasArtwork) {
        layout.navigationIconSize * (1f - artwork.leftInsetFraction - artwork.rightInsetFraction)
    } else {
        0f
    }
    // Text starts half a detail size plus 2 dp past the visible icon, such as 83.7 + 9.5 + 2 =
    // 95.2 dp. With no artwork it starts at the left edge.
    val textLeft = iconWidth + if (hasArtwork) {
        layout.detailSize * 0.5f + 2f
    } else {
        0f
    }
    // Centres the square icon vertically in the navigation box.
    val iconTop = (layout.navigationHeight - layout.navigationIconSize) * 0.5f
    Box(
        modifier = modifier.clearAndSetSemantics {
            contentDescription = "导航指示"
            stateDescription = "$distanceText，$roadText"
        },
        contentAlignment = Alignment.TopStart,
    ) {
        when (artwork.kind) {
            NeonManeuverArtworkKind.PROJECT_ASSET -> {
                // PROJECT_ASSET artwork built by neonHorizonManeuverArtwork always carries a
                // resource. checkNotNull throws IllegalStateException if one arrives without.
                val painter = sharedIcon ?: painterResource(checkNotNull(artwork.resource))
                Image(
                    painter = painter,
                    contentDescription = null,
                    modifier = Modifier
                        .offset(
                            x = if (sharedIcon == null) {
                                -layout.navigationIconSize * artwork.leftInsetFraction
                            } else {
                                0f
                            }.dp,
                            y = iconTop.dp,
                        )
                        .requiredSize(
                            width = if (sharedIcon == null) {
                                layout.navigationIconSize
                            } else {
                                iconWidth
                            }.dp,
                            height = layout.navigationIconSize.dp,
                        ),
                    contentScale = ContentScale.Fit,
                    colorFilter = ColorFilter.tint(NeonHud),
                )
            }
            NeonManeuverArtworkKind.NONE -> Unit
        }
        // The text column is centred vertically and starts after the icon. Its width is clamped at
        // 0 so a very wide icon cannot produce a negative size.
        Column(
            modifier = Modifier
                .align(Alignment.CenterStart)
                .offset(x = textLeft.dp)
                .width(max(0f, layout.navigationWidth - textLeft).dp),
            verticalArrangement = Arrangement.spacedBy((layout.detailSize * 0.2f).dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Auto size steps from 1.95 down to 1.3 times the detail size in 0.25 sp steps to fit
            // long distances on one line before falling back to an ellipsis.
            MaodouText(
                text = distanceText,
                color = NeonHud,
                autoSize = TextAutoSize.StepBased(
                    minFontSize = (layout.detailSize * 1.3f).sp,
                    maxFontSize = (layout.detailSize * 1.95f).sp,
                    stepSize = 0.25.sp,
                ),
                fontSize = (layout.detailSize * 1.95f).sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 1.2.em,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1,
                style = TextStyle(
                    fontFamily = MaodouFonts.text,
                    fontFeatureSettings = "tnum",
                    platformStyle = PlatformTextStyle(includeFontPadding = false),
                ),
            )
            MaodouText(
                text = roadText,
                color = NeonHud,
                fontSize = (layout.detailSize * 1.1f).sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 1.3.em,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = TextStyle(
                    fontFamily = MaodouFonts.text,
                    platformStyle = PlatformTextStyle(includeFontPadding = false),
                ),
            )
        }
    }
}

/**
 * Draws a battery frame and reveals a tinted fill image clipped to the charge fraction. Both are
 * tinted with the battery colour.
 */
@Composable
private fun NeonBatteryMetric(
    presentation: NeonHorizonPresentation,
    modifier: Modifier = Modifier,
) {
    BoxWithConstraints(
        modifier = modifier.clearAndSetSemantics {
            contentDescription = "电池电量"
            stateDescription = presentation.batteryPercent?.let { "${it.roundToInt()}%" } ?: "暂无数据"
        },
    ) {
        val widthDp = maxWidth.value
        val heightDp = maxHeight.value
        // Treats the box as a 19.82 by 9.23077 unit grid scaled to fit, which is what
        // ContentScale.Fit does to the frame. The fill offsets can therefore be given in those
        // units.
        val unit = min(widthDp / 19.82f, heightDp / 9.23077f)
        // The insets centre the fitted grid when the box is wider or taller than that aspect.
        val leftInset = (widthDp - 19.82f * unit) * 0.5f
        val topInset = (heightDp - 9.23077f * unit) * 0.5f
        Image(
            painter = painterResource(R.drawable.blue_orbit_battery_frame),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Fit,
            colorFilter = ColorFilter.tint(presentation.batteryColor),
        )
        // A missing percentage counts as empty. Values are clamped so the fill never exceeds the
        // frame.
        val fraction = ((presentation.batteryPercent ?: 0f) / 100f)
            .coerceIn(0f, 1f)
        // At 0% the fill box is skipped entirely, which avoids a zero-width clip.
        if (fraction > 0f) {
            // Fill width scales linearly with charge: 72% gives 14.7692 × 0.72 ≈ 10.63 units.
            val fillWidth = 14.7692f * unit * fraction
            val fillLeft = leftInset + 1.3847f * unit
            val fillTop = topInset + 1.38449f * unit
            Box(
                modifier = Modifier
                    .offset(x = fillLeft.dp, y = fillTop.dp)
                    .requiredSize(width = fillWidth.dp, height = (6.46154f * unit).dp)
                    .clip(RoundedCornerShape(min(unit * 0.708f, fillWidth * 0.5f).dp)),
                contentAlignment = Alignment.TopStart,
            ) {
                Image(
                    painter = painterResource(R.drawable.blue_orbit_battery),
                    contentDescription = null,
                    modifier = Modifier
                        .wrapContentSize(Alignment.TopStart, unbounded = true)
                        .offset(x = (-fillLeft).dp, y = (-fillTop).dp)
                        .requiredSize(width = this@BoxWithConstraints.maxWidth, height = this@BoxWithConstraints.maxHeight),
                    contentScale = ContentScale.Fit,
                    colorFilter = ColorFilter.tint(presentation.batteryColor),
                )
            }
        }
    }
}

/**
 * Draws a horizontal track with a proportional fill, and a right-aligned label that spans from
 * slightly left of the track to its end.
 */
@Composable
private fun NeonPowerMetric(
    layout: NeonHorizonLayout,
    presentation: NeonHorizonPresentation,
    progress: Float,
) {
    // Track thickness is 23% of the detail size, never under 2 dp.
    val trackWidth = max(2f, layout.detailSize * 0.23f)
    // The canvas covers the whole HUD, so the layout's absolute coordinates are used unchanged
    // after dp-to-px conversion.
    Canvas(modifier = Modifier.fillMaxSize()) {
        drawLine(
            color = NeonTrack,
            start = Offset(layout.powerTrackStartX.dp.toPx(), layout.powerTrackY.dp.toPx()),
            end = Offset(layout.powerTrackEndX.dp.toPx(), layout.powerTrackY.dp.toPx()),
            strokeWidth = trackWidth.dp.toPx(),
            cap = StrokeCap.Round,
        )
        // With unknown power only the grey track is drawn, so a stale progress value is never
        // shown.
        if (presentation.powerKilowatts != null) {
            drawLine(
                color = NeonHud,
                start = Offset(layout.powerTrackStartX.dp.toPx(), layout.powerTrackY.dp.toPx()),
                end = Offset(
                    (layout.powerTrackStartX + layout.powerWidth * progress).dp.toPx(),
                    layout.powerTrackY.dp.toPx(),
                ),
                strokeWidth = trackWidth.dp.toPx(),
                cap = StrokeCap.Round,
            )
        }
    }
    MaodouText(
        text = presentation.powerText,
        modifier = Modifier
            .offset(x = layout.powerLabelLeft.dp, y = layout.metricTop.dp)
            .requiredSize(width = layout.powerLabelWidth.dp, height = (layout.detailSize * 1.6f).dp)
            .clearAndSetSemantics {
                contentDescription = if (presentation.vehicle.rpmDisplayEnabled) "发动机转速" else "功率"
                stateDescription = if (presentation.powerKilowatts != null) presentation.powerText else "暂无数据"
            },
        color = NeonHud,
        fontSize = (layout.detailSize * 1.25f).sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.End,
        maxLines = 1,
        style = TextStyle(
            fontFamily = MaodouFonts.text,
            fontFeatureSettings = "tnum",
        ),
    )
}


/**
 * One easing step for the scene state: smoothed speed, braking burst and warning all approach
 * their targets, and phase advances at a speed-dependent rate.
 */
internal fun neonHorizonAdvanceMotion(
    motion: NeonHorizonMotion,
    targetSpeed: Float,
    targetAcceleration: Float,
    overLimit: Boolean,
    deltaSeconds: Float,
): NeonHorizonMotion {
    // Clamped to at most 0.05 s, so a stalled or resumed frame cannot jump the animation. A
    // negative delta becomes 0 and leaves everything unchanged.
    val dt = deltaSeconds.coerceIn(0f, 0.05f)

    val smooth = neonHorizonApproach(
        value = motion.smoothSpeed,
        target = targetSpeed,
        deltaSeconds = dt,
    )

    // Only the magnitude is used, so strong acceleration triggers the burst just as braking does.
    val brakingStrength = abs(targetAcceleration)

    // Below 0.2 m/s² the burst decays to 0. Above that it targets a third of the magnitude, capped
    // at 1: for example 1.5 m/s² gives 0.5.
    val burstTarget = if (brakingStrength > 0.2f) {
        min(1f, brakingStrength / 3f)
    } else {
        0f
    }

    val burst = neonHorizonApproach(
        value = motion.burst,
        target = burstTarget,
        deltaSeconds = dt,
    )

    // Warning fades toward 1 over the limit and back toward 0 below it, which drives the colour
    // blend in the scene.
    val warning = neonHorizonApproach(
        value = motion.warning,
        target = if (overLimit) 1f else 0f,
        deltaSeconds = dt,
    )

    val speedFraction = min(1f, smooth / 120f)
    // Markings cycle at 0.025 per second when stopped and up to 0.245 at 120 km/h or more. At 60
    // km/h the rate is 0.025 + 0.5 × 0.22 = 0.135.
    val phaseVelocity = 0.025f + speedFraction * 0.22f
    // Modulo keeps phase in 0..1 for the non-negative deltas used here. neonHorizonRoadDepth also
    // wraps positions itself.
    val phase = (motion.phase + dt * phaseVelocity) % 1f

    return NeonHorizonMotion(
        smoothSpeed = smooth,
        burst = burst,
        warning = warning,
        phase = phase,
    )
}

/**
 * Frame-rate-independent exponential approach at rate 6 per second. A 1/60 s step closes about
 * 9.5% of the gap (1 - e^-0.1), and 0.05 s closes about 25.9%.
 */
internal fun neonHorizonApproach(value: Float, target: Float, deltaSeconds: Float): Float {
    // Negative deltas give a factor of 0, so the value is returned unchanged.
    val factor = 1f - exp(-6f * deltaSeconds.coerceAtLeast(0f))
    return value + (target - value) * factor
}

/**
 * Power that fills the bar completely when RPM display is off.
 */
private const val NeonPowerMaximumKilowatts = 200.0
/**
 * Used for both speed and range, since km/h to mph scales by the same factor as km to mi.
 */
private const val NeonMilesPerKilometer = 0.6213711922

/**
 * The gear font is this fraction of the maneuver icon size, which ties gear text size to the
 * navigation icon.
 */
private const val NeonGearManeuverSizeRatio = 0.81f



/**
 * Computes every HUD box in dp from the safe-area size. For example 800 × 480 landscape gives
 * detailSize 19, speed box 240 wide at x 280, speed font ≈ 187.7 and navigation icon 115.2.
 */
internal fun neonHorizonLayout(width: Float, height: Float): NeonHorizonLayout {
    // Throws IllegalArgumentException on a zero or negative size, because the scales below would
    // otherwise collapse to zero or go negative.
    require(width > 0f && height > 0f)
    val landscape = width > height
    val shortSide = min(width, height)
    // Sizes are designed against a 430 dp short side.
    val scale = shortSide / 430f
    val speedLimit = if (landscape) 170f else 160f
    // Landscape uses 86% of the scaled cap, and the result never exceeds the cap of 170 or 160.
    // For 480 dp high: min(1.116 × 170 × 0.86, 170) ≈ 163.2.
    val speedBase = min(scale * speedLimit * (if (landscape) 0.86f else 1f), speedLimit)
    val speedSize = speedBase * (if (landscape) 1.15f else 1.3f)
    // 4% of the short side, clamped to 8..19 dp. A 480 dp side gives 19.2, clamped to 19.
    val detailSize = (shortSide * 0.040f).coerceIn(8f, 19f)
    val margin = width * (if (landscape) 0.040f else 0.075f)
    // Moves the box up by about half of the growth from base to final size, so the larger glyphs
    // stay near the base position: 62.4 - 24.5 × 0.525 ≈ 49.5.
    val speedTop = (if (landscape) 0.13f else 0.18f) * height - (speedSize - speedBase) * 0.525f
    val speedWidth = width * (if (landscape) 0.300f else 0.900f)
    val speedLeft = (width - speedWidth) * 0.5f
    val speedHeight = 1.05f * speedSize
    val speedCenterY = speedHeight * 0.5f + speedTop
    val navigationWidth = (if (landscape) 0.30f else 0.42f) * width
    // The icon size depends on the navigation width, so navigation has to be computed before the
    // gear, whose font derives from the icon.
    val navigationIconSize = neonHorizonManeuverIconSize(detailSize, landscape, navigationWidth)
    // The navigation box is at least as tall as the icon and at least 3.8 detail sizes, enough for
    // both text lines.
    val navigationHeight = max(navigationIconSize, 3.8f * detailSize)
    // Landscape centres navigation on the speed row beside the speed. Portrait stacks it below the
    // speed with a gap of 1.2 detail sizes.
    val navigationTop = if (landscape) {
        speedCenterY - navigationHeight * 0.5f
    } else {
        speedTop + speedHeight + detailSize * 1.2f
    }
    val gearWidth = width * (if (landscape) 0.13f else 0.28f)
    val contentRight = width - margin
    // The gear box sits left of the right margin with an extra gap of 5.5% (landscape) or 2%
    // (portrait) of the width.
    val gearLeft = contentRight - gearWidth - (if (landscape) 0.055f else 0.020f) * width
    val gearFontSize = NeonGearManeuverSizeRatio * navigationIconSize
    // Tall enough for 1.2 times the gear font. On 800 × 480: max(115.2, 1.2 × 93.3 ≈ 112) = 115.2.
    val gearHeight = max(height * (if (landscape) 0.24f else 0.16f), 1.2f * gearFontSize)
    val laneHeight = height * (if (landscape) 0.18f else 0.11f)
    val laneWidth = width * (if (landscape) 0.36f else 0.70f)
    val metricBase = (if (landscape) 0.70f else 0.78f) * height
    val powerWidth = width * (if (landscape) 0.14f else 0.28f)
    val powerTrackStartX = contentRight - powerWidth
    val powerLabelInset = 0.07f * width
    // The gear box is centred on the speed row, then moved down 10 dp. Battery, range and power
    // rows all hang from metricBase at fixed detail-size steps.
    return NeonHorizonLayout(
        landscape = landscape,
        width = width,
        height = height,
        horizon = (if (landscape) 0.64f else 0.60f) * height,
        speedSize = speedSize,
        speedLeft = speedLeft,
        speedTop = speedTop,
        speedWidth = speedWidth,
        speedHeight = speedHeight,
        detailSize = detailSize,
        margin = margin,
        navigationWidth = navigationWidth,
        navigationIconSize = navigationIconSize,
        navigationTop = navigationTop,
        navigationHeight = navigationHeight,
        gearLeft = gearLeft,
        gearTop = speedCenterY - gearHeight * 0.5f + 10f,
        gearWidth = gearWidth,
        gearHeight = gearHeight,
        gearFontSize = gearFontSize,
        batteryLeft = margin,
        batteryTop = metricBase + 0.1f * detailSize,
        batteryWidth = 3.1f * detailSize,
        batteryHeight = detailSize * 1.3f,
        metricTop = metricBase + 1.8f * detailSize,
        rangeWidth = width * 0.35f,
        powerTrackStartX = powerTrackStartX,
        powerTrackEndX = powerTrackStartX + powerWidth,
        powerTrackY = metricBase + 0.7f * detailSize,
        powerWidth = powerWidth,
        powerLabelLeft = powerTrackStartX - powerLabelInset,
        powerLabelWidth = powerWidth + powerLabelInset,
        laneLeft = (width - laneWidth) * 0.5f,
        laneTop = 0.98f * height - laneHeight,
        laneWidth = laneWidth,
        laneHeight = laneHeight,
    )
}

/**
 * Maneuver icon size: 7 detail sizes in landscape or 5 in portrait, capped at 48% of the
 * navigation width.
 */
internal fun neonHorizonManeuverIconSize(
    detailSize: Float,
    landscape: Boolean,
    navigationAreaWidth: Float,
): Float {
    // Non-finite or non-positive detail sizes and a non-finite width return 0, so callers never
    // get NaN or infinite sizes.
    if (!detailSize.isFinite() || detailSize <= 0f || !navigationAreaWidth.isFinite()) {
        return 0f
    }

    // A negative width is treated as 0, so the icon collapses rather than going negative. For
    // example min(19 × 7 = 133, 240 × 0.48 = 115.2) = 115.2.
    return minOf(
        detailSize * if (landscape) 7f else 5f,
        max(0f, navigationAreaWidth) * 0.48f,
    )
}

// Cubic easing so the markings speed up as they approach the viewer.
internal fun neonHorizonRoadDepth(
    phase: Float,
    index: Int,
    count: Int,
): Float {
    // count must be positive because it is a divisor. Otherwise this throws
    // IllegalArgumentException.
    require(count > 0)
    // Spaces the markings evenly along the cycle: index 5 of 8 at phase 0.3 gives 0.925.
    val position = phase + index.toFloat() / count
    // Keeps only the fractional part, so positions past 1 wrap to the horizon and markings loop
    // endlessly.
    val depth = position - floor(position)
    // Maps 0..1 to 0.012..1. 0.925 gives 0.012 + 0.7915 × 0.988 ≈ 0.794, so a marking lingers near
    // the horizon and races at the bottom.
    return 0.012f + depth * depth * depth * 0.988f
}

/**
 * Turns a snapshot into display-ready values: unit-converted numbers, formatted texts, known flags
 * and colours. It applies preview samples and the data-access gate as it goes.
 */
internal fun neonHorizonPresentation(
    snapshot: ThemeDataSnapshot,
    speedUnit: SpeedUnitPreference,
    dataAccessEnabled: Boolean,
    previewEnabled: Boolean,
): NeonHorizonPresentation {
    // With data access off, speed is forced to 0.0. That value is finite, so speedKnown still
    // reports true.
    val speedSource = if (dataAccessEnabled) snapshot.speedKilometersPerHour else 0.0
    // Known only for a finite value. NaN or infinity show as 0 but are announced as unknown.
    val speedKnown = speedSource != null && speedSource.isFinite()
    val speedKilometersPerHour = speedSource
        ?.takeIf { it.isFinite() }
        ?.coerceAtLeast(0.0)
        ?: 0.0
    // Acceleration feeds the braking burst only with a known speed and data access. Non-finite
    // values become 0.
    val acceleration = if (speedKnown && dataAccessEnabled) {
        snapshot.accelerationMetersPerSecondSquared?.takeIf(Double::isFinite)?.toFloat() ?: 0f
    } else {
        0f
    }
    // Converted for display only. 100 km/h becomes about 62.14 in miles mode.
    val speed = neonHorizonDistanceValue(speedKilometersPerHour, speedUnit).toFloat()
    // Preview falls back to "D" only when the snapshot has no gear. A real gear always wins.
    val gearValue = snapshot.gear
        ?: if (previewEnabled) "D" else null
    // An empty gear string counts as unknown, like null.
    val gear = gearValue?.takeIf(String::isNotEmpty)
    // Preview shows 72% only when no real value exists. Values are clamped to 0..100 and
    // non-finite ones dropped.
    val batterySource = snapshot.batteryPercent?.toDouble()
        ?: if (previewEnabled) 72.0 else null
    val batteryPercent = batterySource?.takeIf { it.isFinite() }?.coerceIn(0.0, 100.0)
    // Preview fills 326 km when missing. Negative ranges clamp to 0.
    val rangeSource = snapshot.rangeKilometers
        ?: if (previewEnabled) 326.0 else null
    val rangeKilometers = rangeSource?.takeIf { it.isFinite() }?.coerceAtLeast(0.0)
    // RPM mode uses engine speed only with data access and a non-negative value, and NaN fails
    // that comparison. Preview gives 32 kW only outside RPM mode. Otherwise snapshot power is used
    // as given.
    val powerSource = if (snapshot.vehicleRPMDisplayEnabled) {
        snapshot.engineRPM?.takeIf { dataAccessEnabled && it >= 0.0 }
    } else if (previewEnabled) {
        32.0
    } else {
        snapshot.powerKilowatts
    }
    // Infinite values are dropped, leaving power unknown.
    val power = powerSource?.takeIf { it.isFinite() }
    val navigation = neonHorizonNavigation(
        snapshot = snapshot,
        speedUnit = speedUnit,
        previewEnabled = previewEnabled,
        dataAccessEnabled = dataAccessEnabled,
    )
    // Previews never carry a speed limit, so they never show the warning.
    val speedLimit = if (previewEnabled) {
        null
    } else {
        snapshot.roadSpeedLimit?.takeIf { it.valid }?.kilometersPerHour
    }
    // Over-limit needs a positive limit, data access and a speed strictly above the limit: at a 60
    // km/h limit, 60.0 is not over but 60.5 is.
    return NeonHorizonPresentation(
        speed = speed,
        speedKnown = speedKnown,
        speedKilometersPerHour = speedKilometersPerHour.toFloat(),
        acceleration = acceleration,
        gearText = gear?.uppercase(Locale.ROOT) ?: "P",
        gearKnown = gear != null,
        rangeText = String.format(
            Locale.ROOT,
            "%.0f %s",
            neonHorizonDistanceValue(rangeKilometers ?: 0.0, speedUnit),
            neonHorizonDistanceUnit(speedUnit),
        ),
        rangeKnown = rangeKilometers != null,
        batteryPercent = batteryPercent?.toFloat(),
        batteryColor = neonHorizonBatteryColor(batteryPercent),
        powerKilowatts = power?.toFloat(),
        powerText = if (snapshot.vehicleRPMDisplayEnabled) {
            "${power?.roundToInt() ?: "--"} RPM"
        } else {
            // Shows the magnitude rounded to whole kW, so -35.6 becomes "36 kW". In RPM mode an
            // unknown value reads "-- RPM" instead.
            String.format(Locale.ROOT, "%.0f kW", abs(power ?: 0.0))
        },
        navigationArtwork = navigation.artwork,
        navigationDistanceText = navigation.distance,
        navigationRoadText = navigation.road,
        overLimit = speedLimit != null && speedLimit > 0 && dataAccessEnabled && speedKilometersPerHour > speedLimit,
        vehicle = dashboardVehiclePresentation(snapshot),
    )
}

/**
 * Navigation parts for the HUD. Null distance or road makes NeonNavigationHud draw nothing.
 */
private data class NeonNavigation(
    val artwork: NeonManeuverArtwork,
    val distance: String?,
    val road: String?,
)

/**
 * Chooses sample, hidden or live navigation. Live data needs data access, navigation not reported
 * inactive, a maneuver, a finite non-negative distance and a known artwork type.
 */
private fun neonHorizonNavigation(
    snapshot: ThemeDataSnapshot,
    speedUnit: SpeedUnitPreference,
    previewEnabled: Boolean,
    dataAccessEnabled: Boolean,
): NeonNavigation {
    /**
     * Preview always shows a right turn 800 m ahead on a sample road, whatever the snapshot holds.
     */
    if (previewEnabled) {
        return NeonNavigation(
            artwork = neonHorizonManeuverArtwork("turn_right"),
            distance = neonHorizonManeuverDistanceText(800.0, speedUnit),
            road = "示例道路",
        )
    }
    val navigationActive = snapshot.navigationActive
    val navigation = snapshot.mapManeuver
    /**
     * NaN or negative distances hide the block rather than showing a meaningless figure.
     */
    if (
        dataAccessEnabled == false ||
        navigationActive == false ||
        navigation == null ||
        !navigation.remainingMeters.isFinite() ||
        navigation.remainingMeters < 0
    ) {
        return NeonNavigation(
            artwork = NeonManeuverArtwork(kind = NeonManeuverArtworkKind.NONE),
            distance = null,
            road = null,
        )
    }
    /**
     * A maneuver without an artwork type is hidden entirely, text included.
     */
    val artworkType = navigation.artwork ?: return NeonNavigation(
        artwork = NeonManeuverArtwork(kind = NeonManeuverArtworkKind.NONE),
        distance = null,
        road = null,
    )

    /**
     * A blank or missing instruction falls back to a fixed road label, so the road line is never
     * empty.
     */
    return NeonNavigation(
        artwork = neonHorizonManeuverArtwork(artworkType),
        distance = neonHorizonManeuverDistanceText(navigation.remainingMeters, speedUnit),
        road = navigation.instruction.orEmpty().trim().ifEmpty { "内部路" },
    )
}

/**
 * Thresholds are exclusive: 9.9% is critical, 10% through 19.9% is low, and 20% or an unknown
 * level uses the normal HUD white.
 */
internal fun neonHorizonBatteryColor(percent: Double?): Color = when {
    percent != null && percent < 10 -> NeonCriticalBattery
    percent != null && percent < 20 -> NeonLowBattery
    else -> NeonHud
}

/**
 * Delegates unchanged to the shared maneuver distance formatter, giving this theme and its callers
 * one entry point.
 */
internal fun neonHorizonManeuverDistanceText(
    distanceMeters: Double,
    speedUnit: SpeedUnitPreference,
): String = navigationManeuverDistanceText(distanceMeters, speedUnit)

/**
 * Passes kilometres through for the metric unit; every other unit is converted to miles.
 */
private fun neonHorizonDistanceValue(
    kilometers: Double,
    speedUnit: SpeedUnitPreference,
): Double = if (speedUnit == SpeedUnitPreference.KILOMETERS_PER_HOUR) {
    kilometers
} else {
    kilometers * NeonMilesPerKilometer
}

/**
 * Unit label matching neonHorizonDistanceValue, so range numbers and units always agree.
 */
private fun neonHorizonDistanceUnit(speedUnit: SpeedUnitPreference): String =
    if (speedUnit == SpeedUnitPreference.KILOMETERS_PER_HOUR) "km" else "mi"

// Transparent left/right margins of each maneuver drawable, as fractions of its width.
private fun neonHorizonArtworkInsets(resource: Int): Pair<Float, Float> = when (resource) {
    // Continue and straight share one drawable layout, so they share insets.
    R.drawable.navigation_maneuver_continue,
    R.drawable.navigation_maneuver_straight -> 0.328125f to 0.3203125f
    // Ferry artwork has no trimmed margin, so the icon keeps its full width.
    R.drawable.navigation_maneuver_ferry -> 0f to 0f
    R.drawable.navigation_maneuver_main_road_keep_left -> 0.328125f to 0.2109375f
    R.drawable.navigation_maneuver_main_road_keep_right -> 0.2265625f to 0.3203125f
    R.drawable.navigation_maneuver_roundabout_enter -> 0.1484375f to 0.0390625f
    R.drawable.navigation_maneuver_roundabout_exit -> 0.2890625f to 0.28125f
    R.drawable.navigation_maneuver_service_area -> 0.03125f to 0.0234375f
    R.drawable.navigation_maneuver_sharp_left,
    R.drawable.navigation_maneuver_slight_left -> 0.1484375f to 0.3828125f
    R.drawable.navigation_maneuver_sharp_right -> 0.265625f to 0.2734375f
    R.drawable.navigation_maneuver_slight_right -> 0.2890625f to 0.25f
    R.drawable.navigation_maneuver_toll_gate -> 0.1328125f to 0.125f
    R.drawable.navigation_maneuver_tunnel -> 0.1015625f to 0.09375f
    R.drawable.navigation_maneuver_turn_left -> 0.0859375f to 0.1875f
    R.drawable.navigation_maneuver_turn_right -> 0.1875f to 0.0859375f
    R.drawable.navigation_maneuver_u_turn -> 0.2109375f to 0.1875f
    // Waypoint has nearly no margin. Any drawable not listed also falls to zero insets and keeps
    // its full width.
    R.drawable.navigation_maneuver_waypoint -> 0.0078125f to 0.0078125f
    else -> 0f to 0f
}

/**
 * Returns the drawable used for a maneuver type, or null when no artwork resolves.
 */
internal fun neonHorizonManeuverResource(type: String): Int? = neonHorizonManeuverArtwork(type).resource

/**
 * Maps a type string through the shared artwork lookup and then to this theme's drawable and
 * insets.
 */
internal fun neonHorizonManeuverArtwork(type: String): NeonManeuverArtwork =
    neonHorizonManeuverArtwork(navigationManeuverArtwork(type))

/**
 * A null fallback resource yields NONE, which hides the icon and starts the navigation text at the
 * left edge.
 */
private fun neonHorizonManeuverArtwork(artwork: ManeuverArtworkSnapshot?): NeonManeuverArtwork {
    val resource = navigationManeuverFallbackResource(artwork) ?: return NeonManeuverArtwork(
        kind = NeonManeuverArtworkKind.NONE,
    )
    // Insets are looked up by resource id, so every type that resolves to the same drawable is
    // trimmed the same way.
    val (leftInset, rightInset) = neonHorizonArtworkInsets(resource)
    return NeonManeuverArtwork(
        kind = NeonManeuverArtworkKind.PROJECT_ASSET,
        resource = resource,
        leftInsetFraction = leftInset,
        rightInsetFraction = rightInset,
        sharedArtwork = artwork,
    )
}

/**
 * Artwork choice for the navigation row. resource and insets matter only for PROJECT_ASSET, and
 * sharedArtwork is passed to rememberNavigationManeuverPainter.
 */
internal data class NeonManeuverArtwork(
    val kind: NeonManeuverArtworkKind,
    @param:DrawableRes val resource: Int? = null,
    val leftInsetFraction: Float = 0f,
    val rightInsetFraction: Float = 0f,
    val sharedArtwork: ManeuverArtworkSnapshot? = null,
)

/**
 * PROJECT_ASSET draws a drawable icon and NONE draws no icon. NeonNavigationHud handles each case
 * explicitly.
 */
internal enum class NeonManeuverArtworkKind {
    PROJECT_ASSET,
    NONE,
}
