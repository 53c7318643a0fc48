/*
 * Turns a ThemeDataSnapshot into a red-ring speedometer dashboard. The screen has a dial ring that
 * shows speed and battery, a center slot for a navigation maneuver, the gear or a brand logo, and
 * a column with a large speed number, a power or RPM bar and two trip or navigation figures.
 * redRingDashboardPresentation is a pure function that turns the snapshot into display values, and
 * the screen remembers its result. The screen then animates speed progress and power, and sizes a
 * fixed design canvas with redRingDashboardLayout. It passes everything to RedRingDial and
 * RedRingMetrics, which place their parts using design-unit offsets from redRingMetricFrames.
 */
package com.telnovel.tesla.app

import android.animation.ValueAnimator
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnovel.tesla.model.PresentationSource
import com.telnovel.tesla.model.SpeedUnitPreference
import com.telnovel.tesla.model.ThemeDataRequirement
import com.telnovel.tesla.model.ThemeDataSnapshot
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.theme.MaodouFonts
import com.telnovel.tesla.ui.theme.measureMaodou
import kotlinx.coroutines.delay
import java.util.Locale
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Data kinds this theme reads from the snapshot; getRedRingDashboardRequirements hands out this
 * same set.
 */
private val RedRingDashboardRequirements = setOf(
    ThemeDataRequirement.SPEED,
    ThemeDataRequirement.VEHICLE,
    ThemeDataRequirement.CURRENT_TRIP,
    ThemeDataRequirement.NAVIGATION,
)

internal const val RedRingDashboardThemeId = "red-ring-dashboard"

internal fun getRedRingDashboardRequirements(): Set<ThemeDataRequirement> =
    RedRingDashboardRequirements

/**
 * Entry composable. previewEnabled defaults to true only for a PREVIEW_DEFAULT snapshot and
 * switches the presentation to sample fallbacks. previewAppearanceEnabled defaults to
 * previewEnabled and only changes font sizes and scaling, never the data.
 */
@Composable
internal fun RedRingDashboardScreen(
    snapshot: ThemeDataSnapshot,
    speedUnit: SpeedUnitPreference,
    modifier: Modifier = Modifier,
    dataAccessEnabled: Boolean = true,
    active: Boolean = true,
    previewEnabled: Boolean = snapshot.presentationSource == PresentationSource.PREVIEW_DEFAULT,
    previewAppearanceEnabled: Boolean = previewEnabled,
) {
    // Keyed on every input redRingDashboardPresentation reads, so the snapshot is mapped again
    // only when one of them changes; previewAppearanceEnabled is left out because the mapping does
    // not use it.
    val presentation = remember(
        snapshot,
        speedUnit,
        dataAccessEnabled,
        previewEnabled,
    ) {
        redRingDashboardPresentation(
            snapshot = snapshot,
            speedUnit = speedUnit,
            dataAccessEnabled = dataAccessEnabled,
            previewEnabled = previewEnabled,
        )
    }
    // ValueAnimator.areAnimatorsEnabled() is false when the system animator duration scale is
    // zero, so both tweens below fall back to snap() in that case as well as when the screen is
    // inactive.
    val animateProgress = active && ValueAnimator.areAnimatorsEnabled()
    // The speed number itself is not tweened; only the ring progress below animates toward the new
    // value.
    val animatedSpeed = presentation.displayedSpeed.toFloat()
    val animatedProgress by animateFloatAsState(
        targetValue = presentation.speedProgress,
        animationSpec = if (animateProgress && presentation.speedAvailable) {
            tween(
                durationMillis = RedRingTransitionMillis,
                easing = LinearEasing,
            )
        } else {
            snap()
        },
        label = "red-ring-speed-progress",
    )
    // Smoothing runs only in power mode; in RPM mode the target is null, so the smoother yields
    // null and the raw RPM reading is shown directly.
    val smoothedPower = rememberRedRingSmoothedPower(
        target = if (presentation.vehicle.rpmDisplayEnabled) null else presentation.powerKilowatts,
        active = animateProgress,
    )
    val displayedPower = if (presentation.vehicle.rpmDisplayEnabled) {
        presentation.powerKilowatts
    } else {
        smoothedPower
    }
    // Animates the raw value (kW or RPM), not a 0..1 fraction; RedRingPowerPanel maps it onto the
    // bar. With no value it snaps to 0, and powerFill is then passed as null.
    val powerProgress by animateFloatAsState(
        targetValue = (displayedPower ?: 0.0).toFloat(),
        animationSpec = if (animateProgress && displayedPower != null) {
            tween(
                durationMillis = RedRingTransitionMillis,
                easing = LinearEasing,
            )
        } else {
            snap()
        },
        label = "red-ring-power-fill",
    )

    // maxWidth and maxHeight are in dp, and their .value floats feed the layout math, so every
    // layout number below is in dp-sized design units.
    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .clipToBounds()
            .background(
                Brush.verticalGradient(
                    listOf(
                        RedRingBackgroundTop,
                        RedRingBackgroundBottom,
                    ),
                ),
            ),
    ) {
        // Recomputed only when the available size changes, for example on rotation.
        val layout = remember(maxWidth, maxHeight) {
            redRingDashboardLayout(
                availableWidth = maxWidth.value,
                availableHeight = maxHeight.value,
            )
        }
        // The content is laid out at the fixed design size and then scaled uniformly around its
        // center by canvasScale. requiredSize lets it ignore smaller constraints, and the parent's
        // clipToBounds cuts off any overflow.
        Box(
            modifier = Modifier
                .requiredSize(layout.canvasWidth.dp, layout.canvasHeight.dp)
                .align(Alignment.Center)
                .graphicsLayer(
                    scaleX = layout.canvasScale,
                    scaleY = layout.canvasScale,
                ),
            contentAlignment = Alignment.TopStart,
        ) {
            // graphicsLayer scales the dial around its own center, so the unscaled box is shifted
            // by half the growth to put the scaled dial's top-left at dialLeft and dialTop. For
            // dialScale 1.2, the growth is 316.8 × 0.2 = 63.36 and the box is shifted by 31.68.
            RedRingDial(
                presentation = presentation,
                animatedProgress = animatedProgress,
                previewAppearanceEnabled = previewAppearanceEnabled,
                modifier = Modifier
                    .offset(
                        x = (
                            layout.dialLeft +
                                (layout.dialScale * RedRingDialBaseSize - RedRingDialBaseSize) / 2f
                            ).dp,
                        y = (
                            layout.dialTop +
                                (layout.dialScale * RedRingDialBaseSize - RedRingDialBaseSize) / 2f
                            ).dp,
                    )
                    .requiredSize(RedRingDialBaseSize.dp)
                    .graphicsLayer(
                        scaleX = layout.dialScale,
                        scaleY = layout.dialScale,
                    ),
            )
            // The label gets the unsmoothed power while the bar gets the animated value; powerFill
            // stays null whenever there is no displayed power, which hides the bar fill.
            RedRingMetrics(
                presentation = presentation,
                displayedSpeed = animatedSpeed,
                displayedPower = presentation.powerKilowatts,
                powerFill = displayedPower?.let { powerProgress.toDouble() },
                landscape = layout.landscape,
                metricsHeight = layout.metricsHeight,
                previewAppearanceEnabled = previewAppearanceEnabled,
                modifier = Modifier
                    .offset(
                        x = layout.metricsLeft.dp,
                        y = layout.metricsTop.dp,
                    )
                    .requiredSize(RedRingMetricsWidth.dp, layout.metricsHeight.dp),
            )
        }
    }
}

/**
 * Draws the ring on a canvas sized to the dial base size, then stacks the center content and the
 * bottom row over it.
 */
@Composable
private fun RedRingDial(
    presentation: RedRingDashboardPresentation,
    animatedProgress: Float,
    previewAppearanceEnabled: Boolean,
    modifier: Modifier,
) {
    Box(modifier = modifier) {
        // Geometry is in dial base units times scale, and the center 158.4 is half of the 316.8
        // base. Compose angles start at 3 o'clock and run clockwise, so the speed track spans
        // 138.6° to 401.4° (41.4°) over the top. The 97.2° gap at the bottom holds the battery arc
        // from 131.4° back to 48.6°, with 7.2° spare on each side.
        Canvas(
            modifier = Modifier.fillMaxSize(),
            onDraw = {
                val scale = size.width / RedRingDialBaseSize
                val center = Offset(158.40001f * scale, 158.40001f * scale)
                val outerRadius = 117.600006f * scale
                val innerRadius = 156f * scale
                val outerWidth = scale * 57.600002f
                val innerWidth = scale * 3.6000001f
                val outerTopLeft = Offset(
                    x = center.x - outerRadius,
                    y = center.y - outerRadius,
                )
                val outerSize = Size(outerRadius * 2f, outerRadius * 2f)
                val innerTopLeft = Offset(
                    x = center.x - innerRadius,
                    y = center.y - innerRadius,
                )
                val innerSize = Size(innerRadius * 2f, innerRadius * 2f)

                val outerSweep = 262.8f * animatedProgress.coerceIn(0f, 1f)
                rotate(degrees = 138.6f + outerSweep, pivot = center) {
                    // A full 360° ring with a sweep gradient, rotated so that the gradient seam,
                    // where the full color meets the faint start, sits at the current progress
                    // angle. At progress 0.5 the sweep is 131.4°, so the rotation is 270° and the
                    // seam sits at the top.
                    drawArc(
                        brush = Brush.sweepGradient(
                            listOf(RedRingGradientStart, RedRingGradientEnd),
                            center = center,
                        ),
                        startAngle = 0.0f,
                        sweepAngle = 360.0f,
                        useCenter = false,
                        topLeft = outerTopLeft,
                        size = outerSize,
                        style = Stroke(width = outerWidth),
                    )
                }
                drawArc(
                    color = RedRingTrack,
                    startAngle = 138.6f,
                    sweepAngle = 262.8f,
                    useCenter = false,
                    topLeft = innerTopLeft,
                    size = innerSize,
                    style = Stroke(width = innerWidth, cap = StrokeCap.Round),
                )
                if (presentation.vehicle.batteryDisplayEnabled) {
                    // Battery track, drawn only when battery display is on; the negative sweep
                    // runs counterclockwise through the bottom gap.
                    drawArc(
                        color = RedRingTrack,
                        startAngle = 131.4f,
                        sweepAngle = -82.8f,
                        useCenter = false,
                        topLeft = innerTopLeft,
                        size = innerSize,
                        style = Stroke(width = innerWidth, cap = StrokeCap.Round),
                    )
                }
                drawArc(
                    color = RedRingGradientEnd,
                    startAngle = 138.6f,
                    sweepAngle = 262.8f * animatedProgress.coerceIn(0f, 1f),
                    useCenter = false,
                    topLeft = innerTopLeft,
                    size = innerSize,
                    style = Stroke(width = innerWidth, cap = StrokeCap.Round),
                )
                if (presentation.vehicle.batteryDisplayEnabled && presentation.batteryAvailable) {
                    // The battery fill grows from the left end of the gap toward the right; 82%
                    // gives a sweep of −67.9°.
                    drawArc(
                        color = presentation.batteryColor,
                        startAngle = 131.4f,
                        sweepAngle = -82.8f * presentation.batteryProgress.coerceIn(0f, 1f),
                        useCenter = false,
                        topLeft = innerTopLeft,
                        size = innerSize,
                        style = Stroke(width = innerWidth, cap = StrokeCap.Round),
                    )
                }
            },
        )

        // The center slot has three choices in order: the maneuver, then the brand logo when gear
        // display is off, then the gear letter.
        if (presentation.showsManeuver) {
            // Without an icon the maneuver view draws nothing else, not even the bottom row.
            val maneuverIcon = presentation.maneuverIconResource ?: return@Box
            // Prefers a painter built from the maneuver artwork and falls back to the bundled icon
            // resource when that returns null.
            val maneuverPainter =
                rememberNavigationManeuverPainter(presentation.maneuverArtwork)
                    ?: painterResource(maneuverIcon)
            // The dp sizes and offsets here are in dial base units, so they grow and shrink with
            // the dial's graphicsLayer scale; the icon sits 26.4 above center and the distance
            // text 45.6 below it.
            Image(
                painter = maneuverPainter,
                contentDescription = "导航指示",
                modifier = Modifier
                    .size(86.4.dp)
                    .align(Alignment.Center)
                    .offset(y = (-26.4).dp),
                contentScale = ContentScale.Fit,
                colorFilter = ColorFilter.tint(Color.White),
            )
            MaodouText(
                text = presentation.maneuverDistanceText.orEmpty(),
                modifier = Modifier
                    .size(132.dp, 26.4.dp)
                    .align(Alignment.Center)
                    .offset(y = 45.6.dp)
                    .semantics { contentDescription = "距离下一导航动作" },
                color = Color.White,
                fontSize = 26.4.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = MaodouFonts.numeric,
                textAlign = TextAlign.Center,
                maxLines = 1,
                style = MaodouFonts.numericStyle,
            )
        } else if (!presentation.vehicle.gearDisplayEnabled) {
            // With gear display off and no maneuver, the brand logo fills the center.
            DashboardBrandLogo(
                vehicle = presentation.vehicle,
                modifier = Modifier
                    .size(84.dp)
                    .align(Alignment.Center),
            )
        } else {
            // When the gear is unknown, the presentation's "P" fallback is drawn dimmed and its
            // description says no data. Preview appearance uses 70 sp instead of 96 sp.
            MaodouText(
                text = presentation.gearText,
                modifier = Modifier
                    .size(175.2.dp, 120.0.dp)
                    .align(Alignment.Center)
                    .semantics {
                        contentDescription = if (presentation.gearAvailable) {
                            "挡位 ${presentation.gearText}"
                        } else {
                            "挡位 暂无数据"
                        }
                    },
                color = if (presentation.gearAvailable) Color.White else RedRingDimText,
                fontSize = if (previewAppearanceEnabled) 70.sp else 96f.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
                maxLines = 1,
            )
        }
        // The bottom slot shows the brand badge when battery display is off and the range row
        // otherwise; both share the same anchor and offset.
        if (!presentation.vehicle.batteryDisplayEnabled) {
            DashboardBrandSport(
                vehicle = presentation.vehicle,
                modifier = Modifier
                    .size(width = 90.dp, height = 30.dp)
                    .align(Alignment.BottomCenter)
                    .offset(x = 12.dp, y = (-22.4).dp),
            )
        } else {
            RedRingRangeRow(
                text = presentation.rangeText,
                available = presentation.rangeAvailable,
                progress = presentation.batteryProgress,
                batteryAvailable = presentation.batteryAvailable,
                batteryColor = presentation.batteryColor,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .offset(x = 12.dp, y = (-22.4).dp),
            )
        }
    }
}

/**
 * Draws a battery icon next to the range text on one line, both in the battery color.
 */
@Composable
private fun RedRingRangeRow(
    text: String,
    available: Boolean,
    progress: Float,
    batteryAvailable: Boolean,
    batteryColor: Color,
    modifier: Modifier,
) {
    // The font size is 16.25 × 1.126154 ≈ 18.3 sp.
    val fontSize = redRingRangeMetric(16.25f).sp
    // Converting the font size to dp follows the user's font scale, so the icon grows with the
    // text. At font scale 1 the icon is 18.3 dp tall and about 39.3 dp wide.
    val lineHeightDp = with(LocalDensity.current) { fontSize.toDp() }
    // Icon width follows the battery artwork's aspect ratio.
    val iconWidth = lineHeightDp * 2.1471665f
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(3.6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Dims to half opacity only when both battery and range are missing.
        RedRingBatteryIcon(
            progress = progress,
            color = batteryColor,
            modifier = Modifier
                .size(width = iconWidth, height = lineHeightDp)
                .alpha(if (batteryAvailable || available) 1f else 0.5f),
        )
        // The line height equals the font size and both ends are trimmed, so the text box is as
        // tall as the icon and the two center on one line.
        MaodouText(
            text = text,
            modifier = Modifier.semantics {
                contentDescription = if (available) "续航 $text" else "续航 暂无数据"
            },
            color = batteryColor,
            fontSize = fontSize,
            fontWeight = FontWeight.Medium,
            fontFamily = MaodouFonts.numeric,
            maxLines = 1,
            style = TextStyle(
                fontFamily = MaodouFonts.text,
                fontFeatureSettings = "tnum",
                lineHeight = fontSize,
                platformStyle = PlatformTextStyle(includeFontPadding = false),
                lineHeightStyle = LineHeightStyle(
                    alignment = LineHeightStyle.Alignment.Center,
                    trim = LineHeightStyle.Trim.Both,
                ),
            ),
        )
    }
}

/**
 * Draws a battery glyph on a 19.82 × 9.23077 unit grid. The unit is the smaller fit so the aspect
 * ratio is kept, and origin centers the grid in the canvas. The glyph is an outlined body, a
 * terminal nub on the right, and an inner fill up to 14.7692 units wide.
 */
@Composable
private fun RedRingBatteryIcon(
    progress: Float,
    color: Color,
    modifier: Modifier,
) {
    Canvas(
        modifier = modifier,
        onDraw = {
            val unit = min(size.width / 19.82f, size.height / 9.23077f)
            val origin = Offset(
                x = (size.width - 19.82f * unit) * 0.5f,
                y = (size.height - 9.23077f * unit) * 0.5f,
            )
            drawRoundRect(
                color = color,
                topLeft = origin + Offset(0.346154f * unit, 0.346154f * unit),
                size = Size(16.8462f * unit, 8.53846f * unit),
                cornerRadius = CornerRadius(1.5f * unit, 1.5f * unit),
                style = Stroke(width = unit * 0.692308f),
            )
            drawRoundRect(
                color = color,
                topLeft = origin + Offset(18.8969f * unit, 2.76897f * unit),
                size = Size(0.9231f * unit, 3.23077f * unit),
                cornerRadius = CornerRadius(0.46155f * unit, 0.46155f * unit),
            )
            val fillWidth = progress.coerceIn(0f, 1f) * 14.7692f
            if (fillWidth > 0f) {
                // The fill width is progress × 14.7692 units; 0.5 gives 7.38 units. The corner
                // radius is capped at half the fill width so that a sliver of charge does not get
                // radii wider than itself.
                drawRoundRect(
                    color = color,
                    topLeft = origin + Offset(1.3847f * unit, 1.38449f * unit),
                    size = Size(fillWidth * unit, 6.46154f * unit),
                    cornerRadius = CornerRadius(
                        x = min(0.708f, fillWidth * 0.5f) * unit,
                        y = min(0.708f, fillWidth * 0.5f) * unit,
                    ),
                )
            }
        },
    )
}

/**
 * Stacks the speed number, the power panel and the trip figures in a 320-wide column at the
 * vertical positions from redRingMetricFrames.
 */
@Composable
private fun RedRingMetrics(
    presentation: RedRingDashboardPresentation,
    displayedSpeed: Float,
    displayedPower: Double?,
    powerFill: Double?,
    landscape: Boolean,
    metricsHeight: Float,
    previewAppearanceEnabled: Boolean,
    modifier: Modifier,
) {
    val frames = remember(landscape, metricsHeight) {
        redRingMetricFrames(landscape, metricsHeight)
    }
    // Negative speeds show as 0; the value is rounded to a whole number.
    val speedText =
        displayedSpeed.coerceAtLeast(0f).roundToInt().toString()
    // The text is measured at its full 176 sp size to find how far it must shrink to fit the speed
    // box.
    val measuredSpeedStyle = TextStyle(
        fontSize = 176.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = dashboardSpeedFont,
        fontFeatureSettings = "tnum",
        platformStyle = PlatformTextStyle(includeFontPadding = false),
    )
    val measurer = rememberTextMeasurer()
    val measuredSpeedText = measurer.measureMaodou(
        text = speedText,
        style = measuredSpeedStyle,
        softWrap = false,
        maxLines = 1,
    )
    val density = LocalDensity.current
    // Shrinks the font so the text fits within 96% of the box width and height, and never enlarges
    // it. The coerceAtLeast(1) guards against division by zero. Example: text 400 px wide in a 320
    // px box gives 307.2 / 400 = 0.768, so the font becomes 135 sp.
    val speedFontScale = min(
        1.0f,
        min(
            with(density) { RedRingMetricsWidth.dp.toPx() } * 0.96f /
                measuredSpeedText.size.width.coerceAtLeast(1),
            with(density) { RedRingSpeedBoxHeight.dp.toPx() } * 0.96f /
                measuredSpeedText.size.height.coerceAtLeast(1),
        ),
    )
    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopStart,
    ) {
        // Outside preview appearance the number is drawn 10% larger. This is done in
        // graphicsLayer, which changes only drawing, so the layout and the fit computed above are
        // unchanged.
        val appearanceScale = if (previewAppearanceEnabled) 1.0f else 1.1f
        Box(
            modifier = Modifier
                .offset(y = frames.speedTop.dp)
                .requiredSize(RedRingMetricsWidth.dp, RedRingSpeedBoxHeight.dp)
                // Scale from the left edge, vertically centered.
                .graphicsLayer(
                    scaleX = appearanceScale,
                    scaleY = appearanceScale,
                    transformOrigin = TransformOrigin(0f, 0.5f),
                ),
            contentAlignment = Alignment.CenterStart,
        ) {
        // The description repeats the rounded speed, or says no data when the presentation marks
        // speed unavailable.
        MaodouText(
            text = speedText,
            modifier = Modifier.semantics {
                contentDescription = if (presentation.speedAvailable) {
                    "速度 ${displayedSpeed.coerceAtLeast(0f).roundToInt()}"
                } else {
                    "速度 暂无数据"
                }
            },
            color = Color.White,
            fontSize = (176.0f * speedFontScale).sp,
            fontWeight = FontWeight.Bold,
            fontFamily = dashboardSpeedFont,
            overflow = TextOverflow.Clip,
            maxLines = 1,
            style = measuredSpeedStyle,
        )
        }
        // The panel is positioned by the frame offsets; its label shows the raw value and its bar
        // shows the smoothed one.
        RedRingPowerPanel(
            power = displayedPower,
            powerFill = powerFill,
            displaysRpm = presentation.vehicle.rpmDisplayEnabled,
            modifier = Modifier
                .offset(y = frames.powerTop.dp)
                .requiredSize(RedRingMetricsWidth.dp, RedRingPowerHeight.dp),
        )
        RedRingTripMetrics(
            presentation = presentation,
            modifier = Modifier
                .offset(y = frames.tripTop.dp)
                .requiredSize(RedRingMetricsWidth.dp, RedRingTripHeight.dp),
        )
    }
}

/**
 * Shows a label, a right-aligned value and a 6 dp bar. In RPM mode a missing value reads "-- RPM".
 * In power mode a missing value reads "0 kW" while the content description says there is no data.
 */
@Composable
private fun RedRingPowerPanel(
    power: Double?,
    powerFill: Double?,
    displaysRpm: Boolean,
    modifier: Modifier,
) {
    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopStart,
    ) {
        MaodouText(
            text = if (displaysRpm) "发动机转速" else "功率",
            modifier = Modifier.align(Alignment.TopStart),
            color = Color.White.copy(alpha = 0.60f),
            fontSize = 20.sp,
            fontWeight = FontWeight.Medium,
        )
        MaodouText(
            text = if (displaysRpm) {
                "${power?.let { Math.rint(it).toInt() } ?: "--"} RPM"
            } else {
                "${Math.rint(power ?: 0.0).toInt()} kW"
            },
            modifier = Modifier
                .align(Alignment.TopEnd)
                .semantics {
                    contentDescription = if (displaysRpm) {
                        if (power != null) "发动机转速 ${Math.rint(power).toInt()} RPM" else "发动机转速 暂无数据"
                    } else {
                        if (power != null) "功率 ${Math.rint(power).toInt()} kW" else "功率 暂无数据"
                    }
                },
            color = Color.White,
            fontSize = 23.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = MaodouFonts.numeric,
            textAlign = TextAlign.End,
            maxLines = 1,
            style = MaodouFonts.numericStyle,
        )
        // The fill is drawn only when the value is present and finite. In RPM mode it grows from
        // the left edge to dashboardRPMProgress(powerFill) × width. In power mode it grows from
        // the middle: leftward for negative values, full at −100, and rightward for positive
        // values, full at 300. Example: 150 kW ends at 0.75 of the width, and −50 kW ends at 0.25.
        Canvas(
            modifier = Modifier
                .size(RedRingMetricsWidth.dp, 6.dp)
                .align(Alignment.BottomStart),
            onDraw = {
                val radius = 3.dp.toPx()
                drawRoundRect(
                    color = RedRingTrack,
                    size = size,
                    cornerRadius = CornerRadius(radius, radius),
                )
                if (power != null && powerFill != null && powerFill.isFinite()) {
                    val payloadCenterX = if (displaysRpm) 0f else size.width * 0.5f
                    val payloadEndX = if (displaysRpm) {
                        dashboardRPMProgress(powerFill) * size.width
                    } else if (powerFill < 0) {
                        payloadCenterX +
                            (max(-1.0, powerFill / 100.0).toFloat() * payloadCenterX)
                    } else {
                        payloadCenterX +
                            (min(1.0, powerFill / 300.0).toFloat() * (size.width - payloadCenterX))
                    }
                    // Taking min and abs lets leftward fills draw as a normal rectangle starting
                    // at their end point.
                    val drawLeft = min(payloadCenterX, payloadEndX)
                    val drawWidth = abs(payloadEndX - payloadCenterX)
                    if (drawWidth > 0f) {
                        // The radius is capped at half the width so that a tiny fill stays a valid
                        // rounded shape.
                        val fillRadius = min(radius, 0.5f * drawWidth)
                        drawRoundRect(
                            color = RedRingForeground,
                            topLeft = Offset(drawLeft, 0f),
                            size = Size(drawWidth, size.height),
                            cornerRadius = CornerRadius(fillRadius, fillRadius),
                        )
                    }
                }
            },
        )
    }
}

/**
 * Places two 145-wide figures at the left and right edges of the 320-wide row: distance on the
 * left and duration on the right.
 */
@Composable
private fun RedRingTripMetrics(
    presentation: RedRingDashboardPresentation,
    modifier: Modifier,
) {
    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopStart,
    ) {
        RedRingTripMetric(
            title = presentation.distanceTitle,
            value = presentation.distanceText,
            available = presentation.distanceAvailable,
            alignEnd = false,
            modifier = Modifier
                .align(Alignment.TopStart)
                .size(width = 145.dp, height = 59.dp),
        )
        RedRingTripMetric(
            title = presentation.durationTitle,
            value = presentation.durationText,
            available = presentation.durationAvailable,
            alignEnd = true,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .size(width = 145.dp, height = 59.dp),
        )
    }
}

/**
 * Draws a dim title on top and a bold value below it; alignEnd mirrors both to the right edge.
 */
@Composable
private fun RedRingTripMetric(
    title: String,
    value: String,
    available: Boolean,
    alignEnd: Boolean,
    modifier: Modifier,
) {
    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopStart,
    ) {
        MaodouText(
            text = title,
            modifier = Modifier
                .align(if (alignEnd) Alignment.TopEnd else Alignment.TopStart)
                .size(145.dp, 22.dp),
            color = Color.White.copy(alpha = 0.60f),
            fontSize = 17.sp,
            textAlign = if (alignEnd) TextAlign.End else TextAlign.Start,
            overflow = TextOverflow.Clip,
            maxLines = 1,
        )
        MaodouText(
            text = value,
            modifier = Modifier
                .align(if (alignEnd) Alignment.BottomEnd else Alignment.BottomStart)
                .semantics {
                    // The title is kept in the description so screen readers say which figure it
                    // is.
                    contentDescription = if (available) "$title $value" else "$title 暂无数据"
                },
            color = Color.White,
            fontSize = 29.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = MaodouFonts.numeric,
            style = MaodouFonts.numericStyle,
            textAlign = if (alignEnd) TextAlign.End else TextAlign.Start,
            overflow = TextOverflow.Clip,
            maxLines = 1,
        )
    }
}

/**
 * Eases a power value toward its target with exponential smoothing and returns the value to show.
 * The state outlives target changes, so a new target starts easing from wherever the last one left
 * off. The LaunchedEffect restarts on each new target or active flag and cancels the loop that was
 * running.
 */
@Composable
private fun rememberRedRingSmoothedPower(
    target: Double?,
    active: Boolean,
): Double? {
    var displayed by remember { mutableStateOf<Double?>(null) }
    LaunchedEffect(target, active) {
        // A missing or non-finite target clears the display immediately.
        if (target == null || !target.isFinite()) {
            displayed = null
            return@LaunchedEffect
        }
        // Jumps straight to the target when animation is off or when there is no earlier value to
        // ease from.
        if (!active || displayed == null) {
            displayed = target
            return@LaunchedEffect
        }
        var previousFrameNanos = System.nanoTime()
        // Steps roughly every 100 ms until within 0.5 of the target. Each step closes the fraction
        // 1 − exp(−dt/0.35) of the gap, about 0.2485 at 0.1 s. From 0 toward 100 the steps are
        // 24.85, then 43.5, and so on.
        while (abs(target - (displayed ?: target)) >= 0.5) {
            delay(100)
            val frameNanos = System.nanoTime()
            // Clamping the elapsed time to 0.25 s caps a single step at about 51% of the gap, even
            // if the coroutine resumes late.
            val elapsedSeconds = ((frameNanos - previousFrameNanos) / 1_000_000_000.0)
                .coerceIn(0.0, 0.25)
            val response = 1.0 - exp(-elapsedSeconds / 0.35)
            displayed = (displayed ?: target) +
                (target - (displayed ?: target)) * response
            previousFrameNanos = frameNanos
        }
        // Ends exactly on the target, removing the last sub-0.5 gap.
        displayed = target
    }
    return displayed
}

/**
 * In portrait, speed is at the top and trips at the bottom, with power centered in the leftover
 * space. For height 336 the free space is 336 − 188 − 44 − 59 = 45, so power starts at 210.5 and
 * trips at 277. In landscape, speed starts 30 above the box and the spacing is derived from the
 * height plus 7, with power raised 50 and trips raised 70.
 */
internal fun redRingMetricFrames(
    landscape: Boolean,
    metricsHeight: Float,
): RedRingMetricFrames {
    if (!landscape) {
        val freeVertical =
            metricsHeight - RedRingSpeedBoxHeight - RedRingPowerHeight - RedRingTripHeight
        return RedRingMetricFrames(
            speedTop = 0f,
            powerTop = freeVertical / 2f + RedRingSpeedBoxHeight,
            tripTop = metricsHeight - RedRingTripHeight,
        )
    }

    val contentBottom = metricsHeight + 7f
    val speedTop = -30f
    // The gap is never below 12. For landscape height 315.6 it is (322.6 + 30 − 291) / 2 = 30.8,
    // which puts power at 138.8 and trips at 193.6.
    val verticalGap = max(
        12f,
        (contentBottom - speedTop - RedRingSpeedBoxHeight - RedRingPowerHeight - RedRingTripHeight) / 2f,
    )
    return RedRingMetricFrames(
        speedTop = speedTop,
        powerTop = speedTop + RedRingSpeedBoxHeight + verticalGap - 50f,
        tripTop = contentBottom - RedRingTripHeight - 70f,
    )
}

/**
 * Picks portrait or landscape, with a square counting as portrait, and fits the design canvas
 * uniformly. The 0.01 floor keeps the scale positive on a zero-sized area. Portrait uses fixed
 * positions. Landscape sizes the dial from the available height and then converts back to design
 * units.
 */
internal fun redRingDashboardLayout(
    availableWidth: Float,
    availableHeight: Float,
): RedRingDashboardLayout {
    val landscape = availableWidth > availableHeight
    val designWidth = if (landscape) {
        RedRingLandscapeDesignWidth
    } else {
        RedRingPortraitDesignWidth
    }
    val designHeight = if (landscape) {
        RedRingLandscapeDesignHeight
    } else {
        RedRingPortraitDesignHeight
    }
    val canvasScale = max(0.01f, min(
        availableWidth / designWidth,
        availableHeight / designHeight,
    ))
    if (!landscape) {
        return RedRingDashboardLayout(
            landscape = false,
            canvasWidth = designWidth,
            canvasHeight = designHeight,
            canvasScale = canvasScale,
            dialLeft = 29.09999f,
            dialTop = 50f,
            dialScale = 1f,
            metricsLeft = 27.5f,
            metricsTop = 390.80002f,
            metricsHeight = 336f,
        )
    }

    // Visible ring diameter in screen pixels.
    val visibleDialSize = max(0.01f, (availableHeight - 56f) / 270f) * 260f
    // Divides by the 292.8 design diameter times canvasScale to turn the screen size into a
    // design-unit scale; 307.2 / 292.8 ≈ 1.049, so dialSize ≈ 332.4.
    val dialScale = visibleDialSize / (RedRingVisibleDialDiameter * canvasScale)
    val dialSize = RedRingDialBaseSize * dialScale
    val horizontalInset = (availableWidth - designWidth * canvasScale) * 0.5f
    // The dial center is the larger of half the dial plus 28 and design x 209 mapped to the
    // screen. It is then mapped back into design units and half the dial is subtracted. In the
    // example this gives 209 − 166.2 = 42.8.
    val dialLeft =
        (max(visibleDialSize * 0.5f + 28f, 209f * canvasScale + horizontalInset) - horizontalInset) /
            canvasScale - dialSize * 0.5f
    // The metrics column grows with the dial: about 331.1 in the example, which puts metricsTop at
    // (375 − 331.1) / 2 + 34 ≈ 56.
    val metricsHeight = dialScale * 315.6f
    return RedRingDashboardLayout(
        landscape = true,
        canvasWidth = designWidth,
        canvasHeight = designHeight,
        canvasScale = canvasScale,
        dialLeft = dialLeft,
        dialTop = (designHeight - dialSize) * 0.5f,
        dialScale = dialScale,
        metricsLeft = 452f,
        metricsTop = (designHeight - metricsHeight) * 0.5f + 34f,
        metricsHeight = metricsHeight,
    )
}

/**
 * Maps raw snapshot fields to display-ready values. Preview mode supplies sample fallbacks for
 * gear, range, battery, trip and power, and ignores navigation. Distance and duration switch to
 * navigation remaining values when active navigation reports both.
 */
internal fun redRingDashboardPresentation(
    snapshot: ThemeDataSnapshot,
    speedUnit: SpeedUnitPreference,
    dataAccessEnabled: Boolean,
    previewEnabled: Boolean,
): RedRingDashboardPresentation {
    // With data access off, speed becomes 0.0 rather than null, so it still counts as available
    // and shows 0.
    val speedKilometersPerHour = if (dataAccessEnabled) snapshot.speedKilometersPerHour else 0.0
    val speedAvailable = speedKilometersPerHour != null && speedKilometersPerHour.isFinite()
    val displayedSpeed = speedKilometersPerHour
        ?.takeIf(Double::isFinite)
        ?.let { convertRedRingDistance(it.coerceAtLeast(0.0), speedUnit) }
        ?: 0.0
    // The ring is full at 220 km/h, or about 136.7 in miles mode.
    val maximumSpeed = convertRedRingDistance(220.0, speedUnit)
    // Only P, R, N and D are accepted after trimming and upper-casing; anything else counts as
    // unknown unless preview supplies "D".
    val gear = snapshot.gear
        ?.trim()
        ?.uppercase(Locale.ROOT)
        ?.takeIf { it in setOf("P", "R", "N", "D") }
        ?: if (previewEnabled) "D" else null
    val rangeKilometers = snapshot.rangeKilometers?.takeIf(Double::isFinite)
        ?: if (previewEnabled) 50.0 else null
    val batteryPercent = snapshot.batteryPercent?.toDouble()
        ?: if (previewEnabled) 82.0 else null
    // Percent becomes a 0..1 fraction, so 82 gives 0.82; a missing value gives 0.
    val batteryProgress = ((batteryPercent ?: 0.0) / 100.0).coerceIn(0.0, 1.0).toFloat()
    // The preview estimate reads the raw snapshot speed, not the gated value above.
    var powerKilowatts = if (previewEnabled) {
        redRingPreviewPowerKilowatts(
            snapshot.speedKilometersPerHour ?: 0.0,
            snapshot.accelerationMetersPerSecondSquared ?: 0.0,
        )
    } else {
        null
    }
    val navigationActive = snapshot.navigationActive
    val mapManeuver = snapshot.mapManeuver
    // A maneuver icon is chosen only outside preview, with data access on, navigation active and a
    // finite non-negative remaining distance.
    val maneuverIconResource = if (
        !previewEnabled && dataAccessEnabled && navigationActive && mapManeuver != null &&
        mapManeuver.remainingMeters.isFinite() && mapManeuver.remainingMeters >= 0.0
    ) {
        navigationManeuverFallbackResource(mapManeuver.artwork)
    } else {
        null
    }
    val navigation = snapshot.preferredNavigation.takeUnless { previewEnabled }
    // All three checks must pass; a navigation with unknown time keeps showing trip figures.
    val navigationRemaining = navigation != null && navigation.active &&
        navigation.remainingMeters?.let { it.isFinite() && it >= 0.0 } == true &&
        navigation.remainingSeconds?.let { it.isFinite() && it >= 0.0 } == true
    val distanceKilometers = if (navigationRemaining) {
        navigation?.remainingMeters?.let { it / 1000.0 }
    } else {
        snapshot.tripDistanceKilometers ?: if (previewEnabled) 12.8 else null
    }
    val durationSeconds = if (navigationRemaining) {
        navigation?.remainingSeconds
    } else {
        snapshot.tripDurationSeconds ?: if (previewEnabled) 1080.0 else null
    }
    val distanceAvailable = distanceKilometers != null &&
        distanceKilometers.isFinite() && distanceKilometers >= 0.0
    val durationAvailable = durationSeconds != null &&
        durationSeconds.isFinite() && durationSeconds >= 0.0
    // When unavailable, the text reads "0 km" or "0 mi" while the description says there is no
    // data.
    val distanceText = if (distanceAvailable) {
        if (navigationRemaining) {
            redRingRemainingDistanceText(distanceKilometers ?: 0.0, speedUnit)
        } else {
            redRingTripDistanceText(distanceKilometers ?: 0.0, speedUnit)
        }
    } else {
        "0 ${redRingDistanceUnit(speedUnit)}"
    }
    // Remaining time rounds up and elapsed time rounds down, so 61 s shows as 2 minutes remaining
    // but 1 minute driven.
    val durationMinutes = if (navigationRemaining) {
        ceil((durationSeconds ?: 0.0) / 60.0)
    } else {
        floor((durationSeconds ?: 0.0) / 60.0)
    }
    val vehicle = dashboardVehiclePresentation(snapshot)
    // The max(1.0, …) keeps the divisor from reaching zero; 110 km/h gives 0.5.
    val speedProgress = (displayedSpeed / max(1.0, maximumSpeed)).coerceIn(0.0, 1.0).toFloat()
    // Unlike the trip texts, there is no space before the unit, as in "50km".
    val rangeText = "${Math.rint(convertRedRingDistance(rangeKilometers ?: 0.0, speedUnit)).toInt()}" +
        redRingDistanceUnit(speedUnit)
    // RPM mode replaces any preview estimate with the engine RPM, and only with data access on.
    // Otherwise, outside preview, the snapshot power is used when it is finite.
    if (snapshot.vehicleRPMDisplayEnabled) {
        powerKilowatts = snapshot.engineRPM?.takeIf { dataAccessEnabled && it.isFinite() && it >= 0.0 }
    } else if (powerKilowatts == null) {
        powerKilowatts = snapshot.powerKilowatts?.takeIf(Double::isFinite)
    }
    val distanceTitle = if (navigationRemaining) "剩余里程" else "行驶里程"
    val durationTitle = if (navigationRemaining) "剩余时间" else "行驶时间"
    val durationText = if (navigationRemaining) {
        redRingRemainingDurationText(if (durationAvailable) durationMinutes else 0.0)
    } else {
        redRingTripDurationText(if (durationAvailable) durationMinutes else 0.0)
    }
    // Artwork is passed along only when a maneuver is actually shown.
    val maneuverArtwork = mapManeuver?.artwork.takeIf { maneuverIconResource != null }
    val maneuverDistanceText = if (maneuverIconResource != null && mapManeuver != null) {
        redRingManeuverDistanceText(mapManeuver.remainingMeters, speedUnit)
    } else {
        null
    }
    return RedRingDashboardPresentation(
        displayedSpeed = displayedSpeed,
        speedAvailable = speedAvailable,
        speedProgress = speedProgress,
        gearText = gear ?: "P",
        gearAvailable = gear != null,
        rangeText = rangeText,
        rangeAvailable = rangeKilometers != null,
        batteryProgress = batteryProgress,
        batteryAvailable = batteryPercent != null,
        batteryColor = Color.White,
        powerKilowatts = powerKilowatts,
        distanceTitle = distanceTitle,
        distanceText = distanceText,
        distanceAvailable = distanceAvailable,
        durationTitle = durationTitle,
        durationText = durationText,
        durationAvailable = durationAvailable,
        maneuverIconResource = maneuverIconResource,
        maneuverDistanceText = maneuverDistanceText,
        maneuverArtwork = maneuverArtwork,
        vehicle = vehicle,
    )
}

/**
 * Any preference other than km/h is treated as miles.
 */
private fun convertRedRingDistance(
    kilometers: Double,
    speedUnit: SpeedUnitPreference,
): Double = if (speedUnit == SpeedUnitPreference.KILOMETERS_PER_HOUR) {
    kilometers
} else {
    kilometers * KilometersToMiles
}

private fun redRingDistanceUnit(speedUnit: SpeedUnitPreference): String =
    if (speedUnit == SpeedUnitPreference.KILOMETERS_PER_HOUR) "km" else "mi"

/**
 * The estimate works in m/s and is zero when the car is not moving. Otherwise it is 2.1 × a × v,
 * plus 5 when a ≥ 0, clamped to the bar's −100..300 span. Example: 72 km/h (20 m/s) at 1 m/s²
 * gives 47; at −2 m/s² it gives −84.
 */
internal fun redRingPreviewPowerKilowatts(
    speedKilometersPerHour: Double,
    accelerationMetersPerSecondSquared: Double,
): Double {
    val safeSpeed = if (speedKilometersPerHour.isFinite()) {
        max(0.0, speedKilometersPerHour) / 3.6
    } else {
        0.0
    }
    val safeAcceleration =
        accelerationMetersPerSecondSquared.takeIf(Double::isFinite) ?: 0.0
    val estimate = if (safeSpeed <= 0.0) {
        0.0
    } else {
        val tripPower = 2.1 * safeAcceleration * safeSpeed
        tripPower + if (safeAcceleration >= 0.0) 5.0 else 0.0
    }
    return estimate.coerceIn(-100.0, 300.0)
}

/**
 * Below one whole large unit the text switches to meters or feet. Examples: 0.4 km gives "400 m",
 * 0.9996 km rounds to 1000 m and shows "1 km", 12.8 km shows "13 km", and 0.1 km in miles shows
 * "328 ft".
 */
internal fun redRingTripDistanceText(
    kilometers: Double,
    speedUnit: SpeedUnitPreference,
): String {
    val converted = convertRedRingDistance(kilometers, speedUnit)
    val unit = redRingDistanceUnit(speedUnit)
    val smallUnit = if (speedUnit == SpeedUnitPreference.KILOMETERS_PER_HOUR) "m" else "ft"
    val smallUnitMultiplier =
        if (speedUnit == SpeedUnitPreference.KILOMETERS_PER_HOUR) 1_000.0 else 5_280.0
    val fractionalValue = Math.rint(converted * smallUnitMultiplier)
    return if (fractionalValue >= smallUnitMultiplier) {
        "${Math.rint(converted).toInt()} $unit"
    } else {
        "${fractionalValue.toInt()} $smallUnit"
    }
}

/**
 * Like the trip text, but values above one large unit keep one decimal, as in "12.8 km". A value
 * that rounds up to exactly one unit shows "1 km".
 */
internal fun redRingRemainingDistanceText(
    kilometers: Double,
    speedUnit: SpeedUnitPreference,
): String {
    val converted = convertRedRingDistance(kilometers, speedUnit)
    val unit = redRingDistanceUnit(speedUnit)
    val smallUnit = if (speedUnit == SpeedUnitPreference.KILOMETERS_PER_HOUR) "m" else "ft"
    val smallUnitMultiplier =
        if (speedUnit == SpeedUnitPreference.KILOMETERS_PER_HOUR) 1_000.0 else 5_280.0
    val fractionalValue = Math.rint(converted * smallUnitMultiplier)
    return when {
        fractionalValue >= smallUnitMultiplier && converted > 1.0 ->
            String.format(Locale.ROOT, "%.1f %s", converted, unit)
        fractionalValue >= smallUnitMultiplier ->
            "${Math.rint(converted).toInt()} $unit"
        else -> "${fractionalValue.toInt()} $smallUnit"
    }
}

internal fun redRingManeuverDistanceText(
    remainingMeters: Double,
    speedUnit: SpeedUnitPreference,
): String =
    navigationManeuverDistanceText(remainingMeters, speedUnit)

/**
 * Trip and remaining durations share one formatter; the rounding direction is chosen before the
 * call.
 */
internal fun redRingTripDurationText(minutes: Double): String =
    redRingDurationText(minutes)

internal fun redRingRemainingDurationText(minutes: Double): String =
    redRingDurationText(minutes)

internal fun redRingManeuverIcon(type: String): Int? =
    dashboardManeuverFallbackIcon(type)

private fun redRingRangeMetric(value: Float): Float =
    value * 1.126154f

/**
 * Non-finite or negative minutes become 0. Below an hour the text shows minutes only; whole hours
 * drop the minutes. Example: 125 gives "2小时5分" and 60 gives "1小时".
 */
private fun redRingDurationText(minutes: Double): String {
    val totalMinutes = floor(
        if (minutes.isFinite()) max(0.0, minutes) else 0.0,
    ).toLong()
    if (totalMinutes < 60L) {
        return "${totalMinutes}分钟"
    }
    val hours = totalMinutes / 60L
    val remainingMinutes = totalMinutes % 60L
    return if (remainingMinutes == 0L) {
        "${hours}小时"
    } else {
        "${hours}小时${remainingMinutes}分"
    }
}

/**
 * Top and bottom colors of the screen's vertical background gradient.
 */
private val RedRingBackgroundTop = Color(0xFF640007)
private val RedRingBackgroundBottom = Color(0xFF010A00)
private val RedRingForeground = Color(0xFFB00000)
/**
 * Translucent white used for the unfilled ring tracks and the empty power bar.
 */
private val RedRingTrack = Color.White.copy(alpha = 0.15f)
private val RedRingGradientStart = Color(0xFFA90100).copy(alpha = 0.10f)
private val RedRingGradientEnd = Color(0xFFA90100)
private val RedRingDimText = Color(0xFF555555)

/**
 * Duration of the speed ring and power bar tweens.
 */
private const val RedRingTransitionMillis = 200

private const val RedRingDialScale = 1.2f
/**
 * The portrait and landscape design canvases the layout is authored in, before canvasScale is
 * applied.
 */
private const val RedRingPortraitDesignWidth = 375f
private const val RedRingPortraitDesignHeight = 760f
private const val RedRingLandscapeDesignWidth = 812f
private const val RedRingLandscapeDesignHeight = 375f
/**
 * The dial's square base size; its half, 158.4, is the ring center used while drawing.
 */
private const val RedRingDialBaseSize = 316.80002f
/**
 * Visible dial diameter in design units, 292.8, used to turn a target screen size into a dial
 * scale.
 */
private const val RedRingVisibleDialDiameter = 244f * RedRingDialScale
private const val RedRingMetricsWidth = 320f
/**
 * Heights of the speed, power and trip blocks that redRingMetricFrames stacks.
 */
private const val RedRingSpeedBoxHeight = 188f
private const val RedRingPowerHeight = 44f
private const val RedRingTripHeight = 59f
/**
 * Multiplier from kilometers to miles, used for both speed and distance.
 */
private const val KilometersToMiles = 0.6213711922
