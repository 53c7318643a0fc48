/*
 * Renders a full-screen speedometer dashboard with an optional map, a circular dial and overlays,
 * drawing each layer on top of the previous one. Snapshot data first goes through
 * lunarRoverProjection, a pure function that picks the displayed speed, battery, navigation texts
 * and a motion target. lunarRoverMotion then eases animated values toward that target once per
 * frame, and LunarRoverInstrumentCanvas draws them. lunarRoverGeometry sizes every piece from the
 * container size, so the layers line up only when all of them use the same geometry instance.
 */
package com.telnovel.tesla.app

import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.telnovel.tesla.R
import com.telnovel.tesla.model.SpeedUnitPreference
import com.telnovel.tesla.model.ThemeDataSnapshot
import com.telnovel.tesla.ui.components.FrostedGlassSurface
import com.telnovel.tesla.ui.components.maodouGlassCard
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.theme.MaodouColors
import com.telnovel.tesla.ui.theme.MaodouFonts

import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import androidx.compose.runtime.withFrameNanos
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Miles per kilometre, used both for the displayed speed and for remaining distance.
 */
private const val LunarMilesPerKilometer = 0.6213711922
private val LunarBackground = Color.Black
private val LunarForeground = Color(0xFFF2F2F0)
private val LunarSecondary = Color(0xFF888B8B)
private val LunarAccent = Color(0xFFFF791B)
private val LunarTrack = Color(0xFF343636)

@Composable
fun LunarRoverDashboardTheme(
    snapshot: ThemeDataSnapshot,
    speedUnit: SpeedUnitPreference,
    themeDataAccessEnabled: Boolean,
    renderingActive: Boolean,
    mapContent: @Composable BoxScope.() -> Unit,
    modifier: Modifier = Modifier,
    previewAppearanceEnabled: Boolean = false,
    reduceMotion: Boolean = false,
    safeAreaBottom: Dp = 0.dp,
    mapContentEnabled: Boolean = themeDataAccessEnabled
) {
    // The projection is rebuilt only when one of these keys changes, so every input it reads must
    // be listed here.
    val projection = remember(
        snapshot,
        speedUnit,
        themeDataAccessEnabled,
        renderingActive,
        previewAppearanceEnabled
    ) {
        lunarRoverProjection(
            snapshot = snapshot,
            speedUnit = speedUnit,
            dataAccessEnabled = themeDataAccessEnabled,
            presentationActive = renderingActive,
            previewAppearanceEnabled = previewAppearanceEnabled
        )
    }
    // The target is in km/h-normalised units, so the animated dial behaves the same whichever
    // display unit is chosen.
    val motion by lunarRoverMotion(projection.motionTarget, renderingActive, reduceMotion)
    val speedValue = projection.speedValue.toFloat()

    // Layers are stacked in call order: map, vignette, moon image, instruments, speed text,
    // battery or brand, HUD, summary.
    BoxWithConstraints(modifier.fillMaxSize().background(LunarBackground).clipToBounds()) {
        // Sizes are passed as raw dp values, and every offset below is built from the same dp
        // numbers.
        val geometry = remember(maxWidth, maxHeight, previewAppearanceEnabled) {
            lunarRoverGeometry(maxWidth.value, maxHeight.value, previewAppearanceEnabled)
        }
        val density = LocalDensity.current
        if (mapContentEnabled) {
            // A non-preview landscape map is wider than the screen and starts at a negative x, for
            // example -500 for 1200x562, so unbounded wrapContentWidth is needed to let it extend
            // past the left edge.
            Box(
                modifier = Modifier.wrapContentWidth(Alignment.Start, unbounded = true)
                    .offset(x = geometry.mapLeft.dp)
                    .width(geometry.mapWidth.dp)
                    .fillMaxHeight()
            ) { mapContent() }
        }
        // Vignette centred on the map's centre: fully transparent within 25% of the radius, then
        // fading to the background colour at 70% of the smaller dimension, so the map dissolves
        // into black.
        Canvas(Modifier.fillMaxSize()) {
            drawRect(
                Brush.radialGradient(
                    0f to Color.Transparent,
                    0.25f to Color.Transparent,
                    1f to LunarBackground,
                    center = Offset(
                        with(density) { (geometry.mapLeft + geometry.mapWidth / 2f).dp.toPx() },
                        size.height * 0.5f
                    ),
                    radius = size.minDimension * 0.7f
                )
            )
        }
        val moonInset = geometry.geometryScale * 7f
        // The image fills the dial minus a 7-unit inset on each side and is clamped at zero so a
        // tiny dial cannot produce a negative size.
        val vehicleImageSize = max(0f, geometry.dialRadius * 2f - moonInset * 2f)
        // burst runs from 0 to 1, so the image grows by at most 1.2% during strong acceleration or
        // braking.
        Image(
            painter = painterResource(R.drawable.lunar_rover_moon),
            contentDescription = null,
            modifier = Modifier.offset((geometry.dialCenterX - vehicleImageSize / 2f).dp, (geometry.dialCenterY - vehicleImageSize / 2f).dp)
                .size(vehicleImageSize.dp)
                .scale(motion.burst.toFloat() * 0.012f + 1f)
                .clip(CircleShape),
            contentScale = ContentScale.Fit
        )
        LunarRoverInstrumentCanvas(geometry, motion, Modifier.fillMaxSize())

        // Text box and font sizes are design values for a 1.0 dial scale; for example, portrait
        // non-preview gives a 164-unit font at dialScale 1.
        val speedTextWidth = (if (geometry.landscape) 328f else 298f) * geometry.dialScale
        val speedTextHeight = (if (geometry.landscape) 190f else 180f) * geometry.dialScale
        val speedFontSize = (
            if (previewAppearanceEnabled) {
                if (geometry.landscape) 150f else 138f
            } else {
                if (geometry.landscape) 184f else 164f
            }
            ) * geometry.dialScale
        // When speed is unavailable a plain "0" is shown, while the semantics below announce that
        // no data is present.
        val speedText = if (projection.speedAvailable) {
            speedValue.roundToInt().toString()
        } else {
            "0"
        }
        MaodouText(
            speedText,
            Modifier.offset((geometry.dialCenterX - speedTextWidth / 2f).dp, (geometry.dialCenterY - speedTextHeight / 2f).dp)
                .width(speedTextWidth.dp).height(speedTextHeight.dp)
                .wrapContentSize(Alignment.Center).semantics {
                    contentDescription = if (projection.speedAvailable) {
                        "速度 ${speedValue.roundToInt()} ${projection.speedUnitText}"
                    } else {
                        "速度，暂无数据"
                    }
                },
            color = LunarForeground,
            fontSize = with(density) { speedFontSize.dp.toSp() },
            fontFamily = dashboardSpeedFont,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            maxLines = 1,
            style = TextStyle(fontFamily = MaodouFonts.text, fontFeatureSettings = "tnum")
        )
        // The battery readout and the brand mark share one slot, at the same height line inside
        // the lower part of the dial.
        if (snapshot.vehicleBatteryDisplayEnabled) {
            LunarRoverBatteryReadout(
                batteryPercent = projection.batteryPercent,
                geometry = geometry,
                canvasSpeedFontSize = speedFontSize
            )
        } else {
            // The brand mark is 20% of the speed font size tall and three times that wide, centred
            // on the dial's x.
            val brandHeight = speedFontSize * 0.20f
            val brandTop = geometry.dialCenterY + geometry.dialRadius -
                geometry.dialRadius * 0.2346f
            DashboardBrandSport(
                dashboardVehiclePresentation(snapshot),
                Modifier.offset(
                    x = (geometry.dialCenterX - 1.5f * brandHeight).dp,
                    y = (brandTop - 0.5f * brandHeight).dp
                )
                    .width((3f * brandHeight).dp)
                    .height(brandHeight.dp)
            )
        }
        // The HUD and summary are null unless data access is on, rendering is active and preview
        // is off.
        projection.navigationHud?.let { LunarRoverNavigationHud(it, geometry, maxWidth.value, maxHeight.value) }
        projection.summary?.let {
            LunarRoverNavigationSummary(
                summary = it,
                geometry = geometry,
                containerWidth = maxWidth.value,
                containerHeight = maxHeight.value,
                presentationActive = renderingActive,
                safeAreaBottom = safeAreaBottom.value
            )
        }
    }
}

/**
 * Draws the dial's static track and ticks, then the speed arc, the indicator and the orbiting
 * dots, from the current motion values.
 */
@Composable
private fun LunarRoverInstrumentCanvas(geometry: LunarRoverGeometry, motion: LunarRoverMotion, modifier: Modifier) {
    val density = LocalDensity.current
    Canvas(modifier) {
        val center = Offset(with(density) { geometry.dialCenterX.dp.toPx() }, with(density) { geometry.dialCenterY.dp.toPx() })
        val radius = with(density) { geometry.dialRadius.dp.toPx() }
        // One geometry unit in pixels; every stroke width, tick length and inset below is
        // expressed in it.
        val scale = with(density) { geometry.geometryScale.dp.toPx() }
        val stroke = 0.8f * scale
        drawCircle(LunarTrack, radius, center, style = Stroke(stroke))
        // Four short track marks at 0°, 90°, 180° and 270°; with y pointing down, 90° is the
        // bottom of the dial.
        for (index in 0 until 4) {
            val angle = index * PI / 2
            drawLine(
                LunarTrack,
                lunarRoverPoint(center, radius - 9f * scale, angle),
                lunarRoverPoint(center, radius - scale, angle),
                strokeWidth = stroke
            )
        }
        // Portrait-only decorative track lines, placed in 390-wide design coordinates scaled by
        // contentScale.
        if (!geometry.landscape) {
            val contentScale = geometry.contentScale
            drawLine(
                LunarTrack,
                Offset(with(density) { (26f * contentScale).dp.toPx() }, with(density) { (86f * contentScale).dp.toPx() }),
                Offset(with(density) { (364f * contentScale).dp.toPx() }, with(density) { (86f * contentScale).dp.toPx() }),
                strokeWidth = stroke
            )
            drawLine(
                LunarTrack,
                Offset(with(density) { (220f * contentScale).dp.toPx() }, with(density) { (532f * contentScale).dp.toPx() }),
                Offset(with(density) { (364f * contentScale).dp.toPx() }, with(density) { (532f * contentScale).dp.toPx() }),
                strokeWidth = stroke
            )
        }
        // 55 ticks span the 270° sweep at 5° steps; every sixth one (indices 0, 6 … 54, ten in
        // all) is long, giving a long tick every 30°.
        for (index in 0 until 55) {
            val angle = lunarRoverAngleRadians(index / 54.0)
            val length = (if (index % 6 == 0) 8f else 3f) * scale
            drawLine(
                LunarSecondary,
                lunarRoverPoint(center, radius - 13f * scale, angle),
                lunarRoverPoint(center, radius - 13f * scale - length, angle),
                strokeWidth = stroke
            )
        }
        // The arc starts at 135° (lower left) and sweeps clockwise by gauge × 270°; for example,
        // gauge 0.5 ends at 270°, the top of the dial.
        if (motion.hasSpeed && motion.gauge > 0.0) {
            drawArc(
                lunarRoverWarningColor(motion.warning),
                135f,
                motion.gauge.toFloat() * 270f,
                useCenter = false,
                topLeft = center - Offset(radius, radius),
                size = Size(radius * 2f, radius * 2f),
                style = Stroke(scale * 3f)
            )
        }
        if (motion.hasSpeed) {
            val angle = lunarRoverAngleRadians(motion.gauge)
            val indicator = lunarRoverPoint(center, radius, angle)
            // Rotating by the radial angle plus 90° lays the indicator's long 12-unit side along
            // the tangent of the ring.
            val rotationDegrees = (angle * 180.0 / PI + 90.0).toFloat()
            rotate(degrees = rotationDegrees, pivot = indicator) {
                drawRoundRect(
                    LunarForeground,
                    topLeft = indicator - Offset(6f * scale, 2.5f * scale),
                    size = Size(12f * scale, 5f * scale),
                    cornerRadius = CornerRadius(2.5f * scale, 2.5f * scale)
                )
            }
        }
        // The dot count grows with speed: 3 dots at speed 0, 7 at 0.5, and it is capped at 12 from
        // speed 1.
        repeat(min(12, floor(motion.speed * 9.0).toInt() + 3)) { index ->
            val angle = (motion.phase + index / 12.0) * 2.0 * PI
            // Dots cycle through three rings by index % 3, and the rings spread further apart as
            // speed rises.
            val ringRadius = radius - 28f * scale - (index % 3) * (motion.speed.toFloat() * 4f + 3f) * scale
            drawCircle(LunarSecondary, scale, lunarRoverPoint(center, ringRadius, angle))
        }
    }
}

/**
 * Places the battery icon and percentage in a row centred on the dial, with every size
 * proportional to the speed font size.
 */
@Composable
private fun LunarRoverBatteryReadout(
    batteryPercent: Int?,
    geometry: LunarRoverGeometry,
    canvasSpeedFontSize: Float
) {
    val density = LocalDensity.current
    // With a 164 font this gives a 42.64-wide icon, a 26.24 text size and a 9.84 gap.
    val iconWidth = canvasSpeedFontSize * 0.26f
    val iconHeight = canvasSpeedFontSize * 0.16f
    val horizontalGap = canvasSpeedFontSize * 0.06f
    // Dividing by the icon's design aspect ratio (19.82 / 9.23077) gives the icon box the same
    // proportions as its drawing.
    val verticalGap = iconWidth / 2.1471665f
    val centerRegionWidth = iconHeight * 1.35f
    // The row's box is tall enough for whichever is larger, the icon or 1.35 × the text size.
    val availableHeight = maxOf(verticalGap, centerRegionWidth)
    // This is the same line the brand mark uses, so the two alternatives occupy the same slot.
    val centerRegionTop = geometry.dialCenterY + geometry.dialRadius - geometry.dialRadius * 0.2346f
    val centerRegionLeft = geometry.dialCenterX - geometry.dialRadius
    val textStyle = MaodouFonts.numericStyle
    val batteryColor = lunarRoverBatteryColor(batteryPercent)

    // Offsetting by half the height centres the row vertically on that line; the width spans the
    // whole dial diameter.
    Box(
        modifier = Modifier
            .offset(
                x = centerRegionLeft.dp,
                y = (centerRegionTop - availableHeight / 2f).dp
            )
            .width((geometry.dialRadius * 2f).dp)
            .height(availableHeight.dp),
        contentAlignment = Alignment.Center
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(horizontalGap.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            LunarRoverBatteryIcon(
                batteryPercent = batteryPercent,
                color = batteryColor,
                modifier = Modifier
                    .width(iconWidth.dp)
                    .height(verticalGap.dp)
            )
            // A missing percentage shows "0%" but is described as having no data.
            MaodouText(
                text = batteryPercent?.let { "${it.coerceIn(0, 100)}%" } ?: "0%",
                modifier = Modifier.semantics {
                    contentDescription = batteryPercent?.let {
                        "当前电量 ${it.coerceIn(0, 100)}%"
                    } ?: "当前电量，暂无数据"
                },
                color = batteryColor,
                fontSize = with(density) { iconHeight.dp.toSp() },
                fontFamily = MaodouFonts.numeric,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                style = textStyle
            )
        }
    }
}

/**
 * Draws a battery outline, a terminal cap and a fill proportional to the percentage, all in design
 * units fitted into the given box.
 */
@Composable
private fun LunarRoverBatteryIcon(
    batteryPercent: Int?,
    color: Color,
    modifier: Modifier
) {
    Canvas(modifier = modifier) {
        // 电池图标按 19.82 x 9.23077 的设计单位等比缩放并居中
        val scale = minOf(
            size.width / 19.82f,
            size.height / 9.23077f
        )
        // Leftover space on the looser axis is split evenly, so the drawing stays centred.
        val originX = (size.width - 19.82f * scale) / 2f
        val originY = (size.height - 9.23077f * scale) / 2f
        fun x(value: Float) = originX + value * scale
        fun y(value: Float) = originY + value * scale
        fun s(value: Float) = value * scale

        // The body is inset by half its stroke width (0.692308 / 2), so the stroke stays inside
        // the design box.
        drawRoundRect(
            color = color,
            topLeft = Offset(x(0.346154f), y(0.346154f)),
            size = Size(s(16.8462f), s(8.53846f)),
            cornerRadius = CornerRadius(s(1.5f), s(1.5f)),
            style = Stroke(width = s(0.692308f))
        )
        drawRoundRect(
            color = color,
            topLeft = Offset(x(18.8969f), y(2.76897f)),
            size = Size(s(0.9231f), s(3.23077f)),
            cornerRadius = CornerRadius(s(0.46155f), s(0.46155f))
        )

        // Null counts as empty; out-of-range values are clamped.
        val level = batteryPercent?.coerceIn(0, 100) ?: 0
        // At 100% the fill is 14.7692 units wide; 50% gives 7.3846.
        val fillWidth = level * 14.7692f / 100f
        // Nothing is drawn at 0% to avoid a zero-size rect.
        if (fillWidth > 0f) {
            // The corner radius is capped at half the fill width, so a 1% fill of 0.1477 units
            // gets a 0.0738 radius instead of 0.708.
            drawRoundRect(
                color = color,
                topLeft = Offset(x(1.3847f), y(1.38449f)),
                size = Size(s(fillWidth), s(6.46154f)),
                cornerRadius = CornerRadius(s(min(0.708f, fillWidth / 2f)), s(min(0.708f, fillWidth / 2f)))
            )
        }
    }
}

/**
 * Top-centre turn card: the maneuver icon followed by the distance and road name.
 */
@Composable
private fun BoxScope.LunarRoverNavigationHud(hud: LunarRoverNavigationHud, geometry: LunarRoverGeometry, containerWidth: Float, containerHeight: Float) {
    val density = LocalDensity.current
    // For example, 390x844 gives 12.48, then a 163.8 width, a 62.4 icon and a 62.4 height.
    val unit = (min(containerWidth, containerHeight) * 0.032f).coerceIn(6.4f, 15.2f)
    val width = containerWidth * if (geometry.landscape) 0.3f else 0.42f
    val iconSize = min(unit * if (geometry.landscape) 7f else 5f, width * 0.48f)
    // The minimum height is the two text sizes plus a small gap between them.
    val height = max(
        iconSize,
        2.1f * unit + 0.2f * unit + 1.5f * unit
    )
    val top = 12f * geometry.contentScale
    Row(
        Modifier.offset(x = ((containerWidth - width) / 2f).dp, y = top.dp).width(width.dp)
            .height(height.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center
    ) {
        // The artwork painter takes priority; the fallback resource is used only when no painter
        // is produced, and with neither no icon or spacer is shown.
        val artwork = rememberNavigationManeuverPainter(hud.artwork)
        if (artwork != null) {
            Image(
                painter = artwork,
                contentDescription = "导航指示",
                modifier = Modifier.size(iconSize.dp),
                colorFilter = ColorFilter.tint(LunarForeground),
                contentScale = ContentScale.Fit
            )
            Box(Modifier.width((unit * 0.5f + 2f).dp))
        } else {
            hud.iconResource?.let { icon ->
                Image(
                    painter = painterResource(icon),
                    contentDescription = "导航指示",
                    modifier = Modifier.size(iconSize.dp),
                    colorFilter = ColorFilter.tint(LunarForeground),
                    contentScale = ContentScale.Fit
                )
                Box(Modifier.width((unit * 0.5f + 2f).dp))
            }
        }
        Column(
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start
        ) {
            MaodouText(
                hud.distanceText,
                color = LunarForeground,
                fontSize = with(density) { (1.95f * unit).dp.toSp() },
                fontFamily = MaodouFonts.numeric,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                style = MaodouFonts.numericStyle
            )
            MaodouText(
                hud.roadText,
                color = LunarSecondary,
                fontSize = with(density) { (1.1f * unit).dp.toSp() },
                fontWeight = FontWeight.Medium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
    }
}

/**
 * Bottom glass card that holds the trip values in equal-width columns.
 */
@Composable
private fun BoxScope.LunarRoverNavigationSummary(
    summary: LunarRoverNavigationSummary,
    geometry: LunarRoverGeometry,
    containerWidth: Float,
    containerHeight: Float,
    presentationActive: Boolean,
    safeAreaBottom: Float
) {
    // 渲染激活 300ms 后才显示摘要
    var delayPassed by remember { mutableStateOf(false) }
    // Restarting on each change hides the card immediately, and it reappears only 300 ms after
    // rendering becomes active again; while inactive it stays hidden.
    LaunchedEffect(presentationActive) {
        delayPassed = false
        if (presentationActive) {
            delay(300L)
            delayPassed = true
        }
    }
    if (!delayPassed) return
    // For example, a 390-wide portrait container gives 0.907, so the card is 37.2 tall; the scale
    // is capped at 1.35 on large screens.
    val scale = min(
        1.35f,
        if (geometry.landscape) {
            min(containerWidth / 812f, containerHeight / 375f)
        } else {
            containerWidth / 430f
        }
    )
    val height = 41f * scale
    val safeLeft = max(0f, geometry.dialCenterX - geometry.dialRadius)
    // In landscape the card is centred in the free area left of the dial; in portrait it is
    // centred across the screen, with 40 units of margin on each side either way.
    val availableWidth = max(
        0f,
        if (geometry.landscape) safeLeft - 80f else containerWidth - 80f
    )
    val centerX = if (geometry.landscape) safeLeft * 0.5f else containerWidth * 0.5f
    // The card's bottom sits 16 units above the bottom safe inset.
    val centerY = containerHeight - safeAreaBottom - 16f
    val spacing = scale * 5f
    Row(
        modifier = Modifier.offset(
            x = (centerX - availableWidth / 2f).dp,
            y = (centerY - height).dp
        )
            .width(availableWidth.dp)
            .height(height.dp)
            .maodouGlassCard(
                shape = RoundedCornerShape((20.5f * scale).dp),
                surface = FrostedGlassSurface.Overlay
            )
            .padding(horizontal = (12f * scale).dp, vertical = spacing.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(spacing.dp)
    ) {
        val density = LocalDensity.current
        summary.values.forEach {
            MaodouText(
                it,
                Modifier.weight(1f),
                color = Color.White,
                fontSize = with(density) { (21f * scale).dp.toSp() },
                fontFamily = MaodouFonts.numeric,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                maxLines = 1,
                style = MaodouFonts.numericStyle
            )
        }
    }
}

/**
 * Returns animated dial values: it snaps straight to the target when animation is off or the speed
 * is zero, and otherwise eases toward it every frame until a key changes.
 */
@Composable
private fun lunarRoverMotion(target: LunarRoverMotionTarget, renderingActive: Boolean, reduceMotion: Boolean): State<LunarRoverMotion> {
    val current = LunarRoverMotion.from(target)
    // The initial value is used only on first composition; later target changes restart the
    // producer, which keeps easing from the current value.
    return produceState(initialValue = current, target, renderingActive, reduceMotion) {
        // The static path keeps the current phase, so the orbiting dots freeze where they are, and
        // it sets burst to 0.
        if (!renderingActive || reduceMotion || !target.hasSpeed || target.speed == 0.0) {
            value = value.copy(
                speed = target.speed,
                gauge = target.gauge,
                burst = 0.0,
                warning = if (target.overLimit) 1.0 else 0.0,
                hasSpeed = target.hasSpeed
            )
            return@produceState
        }
        // With previous at 0 the first frame gets a zero delta, so no jump follows the time spent
        // before the loop started.
        var previous = 0L
        while (isActive) {
            withFrameNanos { nanos ->
                val delta = if (previous == 0L) 0.0 else ((nanos - previous) / 1_000_000_000.0).coerceIn(0.0, 0.05)
                previous = nanos
                // Deltas are clamped to 50 ms here and again in lunarRoverAdvance, so a long frame
                // stall moves the values by only a bounded step.
                value = lunarRoverAdvance(value, target, delta)
            }
        }
    }
}

/**
 * Lays out the dial against the right side of the container and positions the map relative to the
 * area left of it.
 */
fun lunarRoverGeometry(width: Float, height: Float, previewAppearance: Boolean): LunarRoverGeometry {
    val landscape = width > height
    // Design heights are 562 in landscape and design widths are 390 in portrait; the floor of 0.01
    // keeps the scale positive for an empty container.
    val scale = max(0.01f, if (landscape) height / 562f else width / 390f)
    val baseRadius = if (landscape) 220f else 180f
    // A 60-unit right margin, or 30 units in preview.
    val usableWidth = width - if (previewAppearance) 30f else 60f
    // The radius is limited to half the usable width; for example, 390x844 gives min(180, 165) =
    // 165, centred at x 165, y 286.
    val dialRadius = min(baseRadius * scale, max(1f, usableWidth / 2f))
    val dialCenterX = usableWidth - dialRadius
    val dialCenterY = (if (landscape) 263f else 286f) * scale
    val dialLeft = dialCenterX - dialRadius
    // 地图以表盘左侧区域（竖屏为整屏）为中心，非预览时对称扩展到至少整屏宽度
    val mapCenterX = if (landscape) max(0f, dialLeft) * 0.5f else width * 0.5f
    val mapWidth = if (!previewAppearance) max(width, (width - mapCenterX) * 2f) else width
    // The two ratios after the radius measure the radius against its base value and the diameter
    // against 440 or 360; for a 390-wide portrait screen both are 0.9167.
    return LunarRoverGeometry(
        landscape,
        scale,
        dialCenterX,
        dialCenterY,
        dialRadius,
        dialRadius / baseRadius,
        2f * dialRadius / (if (landscape) 440f else 360f),
        mapCenterX - 0.5f * mapWidth,
        mapWidth
    )
}

/**
 * Pure mapping from the snapshot to display values, so it can be tested and remembered without
 * composition.
 */
fun lunarRoverProjection(
    snapshot: ThemeDataSnapshot,
    speedUnit: SpeedUnitPreference,
    dataAccessEnabled: Boolean,
    presentationActive: Boolean,
    previewAppearanceEnabled: Boolean
): LunarRoverProjection {
    // A missing or non-finite speed becomes null and marks the speed unavailable; with data access
    // off, the value is 0.0.
    val kilometersPerHour = if (dataAccessEnabled) snapshot.speedKilometersPerHour.takeIf { it?.isFinite() == true } else 0.0
    val speedAvailable = kilometersPerHour != null
    // Negative speeds are clamped to zero before any conversion.
    val kilometersValue = kilometersPerHour?.coerceAtLeast(0.0) ?: 0.0
    val displayedValue = if (speedUnit == SpeedUnitPreference.KILOMETERS_PER_HOUR) {
        kilometersValue
    } else {
        kilometersValue * LunarMilesPerKilometer
    }
    // A missing or non-finite acceleration counts as 0.
    val acceleration = if (dataAccessEnabled) snapshot.accelerationMetersPerSecondSquared.takeIf { it?.isFinite() == true } ?: 0.0 else 0.0
    // A limit counts only when it is valid and positive; it is compared in km/h against the
    // unconverted speed.
    val speedLimit = snapshot.roadSpeedLimit
        ?.takeIf { dataAccessEnabled && it.valid }
        ?.kilometersPerHour
        ?.takeIf { it > 0 }
    // The battery is hidden (null) unless data access and presentation are both on; otherwise it
    // is clamped to 0..100.
    val projectedBatteryPercent = snapshot.batteryPercent
        ?.takeIf { dataAccessEnabled && presentationActive }
        ?.coerceIn(0, 100)
    val renderingActive = dataAccessEnabled && presentationActive && !previewAppearanceEnabled
    // Burst ignores acceleration at or below 0.2 in magnitude and reaches 1 at 3; for example, 1.5
    // gives 0.5.
    return LunarRoverProjection(
        speedValue = displayedValue,
        speedAvailable = speedAvailable,
        speedUnitText = if (speedUnit == SpeedUnitPreference.KILOMETERS_PER_HOUR) "km/h" else "mph",
        batteryPercent = projectedBatteryPercent,
        motionTarget = LunarRoverMotionTarget(
            speed = lunarRoverSpeed(kilometersValue),
            gauge = lunarRoverGauge(kilometersValue),
            burst = if (speedAvailable && abs(acceleration) > 0.2) min(1.0, abs(acceleration) / 3.0) else 0.0,
            overLimit = speedLimit != null && kilometersValue > speedLimit,
            hasSpeed = speedAvailable
        ),
        navigationHud = if (renderingActive) lunarRoverNavigationHud(snapshot, speedUnit) else null,
        summary = if (renderingActive) lunarRoverNavigationSummary(snapshot, speedUnit) else null
    )
}

/**
 * Advances each animated value by one frame; the speed eased in this frame also drives the phase.
 */
fun lunarRoverAdvance(current: LunarRoverMotion, target: LunarRoverMotionTarget, elapsedSeconds: Double): LunarRoverMotion {
    // Smoothing can only move the speed by at most 1 - e^-0.2 ≈ 18% of the gap per call.
    val delta = elapsedSeconds.coerceIn(0.0, 0.05)
    val smoothedSpeed = lunarRoverSmooth(current.speed, target.speed, delta, 4.0)
    return LunarRoverMotion(
        speed = smoothedSpeed,
        gauge = lunarRoverSmooth(current.gauge, target.gauge, delta, 5.0),
        burst = lunarRoverSmooth(current.burst, target.burst, delta, 6.0),
        phase = (current.phase + (0.025 + smoothedSpeed * 0.12) * delta) % 1.0,
        warning = lunarRoverSmooth(current.warning, if (target.overLimit) 1.0 else 0.0, delta, 8.0),
        hasSpeed = target.hasSpeed
    )
}

/**
 * Normalises against 120 km/h for the dot animation; non-finite input gives 0.
 */
fun lunarRoverSpeed(speed: Double): Double = if (speed.isFinite()) (speed / 120.0).coerceIn(0.0, 1.0) else 0.0
/**
 * Normalises against 220 km/h for the arc; for example, 110 gives 0.5.
 */
fun lunarRoverGauge(speed: Double): Double = if (speed.isFinite()) (speed / 220.0).coerceIn(0.0, 1.0) else 0.0
/**
 * Exponential easing: with dt 0.016 and rate 4 it covers about 6.2% of the remaining gap; a
 * negative dt leaves the value unchanged.
 */
fun lunarRoverSmooth(current: Double, target: Double, dt: Double, rate: Double): Double = current + (target - current) * (1.0 - exp(-max(0.0, dt) * rate))
/**
 * Maps 0..1 to 135°..405° in radians, the dial's clockwise 270° sweep with y pointing down.
 */
fun lunarRoverAngleRadians(progress: Double): Double = (progress.coerceIn(0.0, 1.0) * 270.0 + 135.0) * PI / 180.0

fun lunarRoverNavigationHud(snapshot: ThemeDataSnapshot, speedUnit: SpeedUnitPreference): LunarRoverNavigationHud? {
    if (!snapshot.navigationActive) return null
    // Without artwork, or with a negative or non-finite distance, the HUD is omitted entirely.
    val maneuver = snapshot.mapManeuver?.takeIf { it.artwork != null && it.remainingMeters.isFinite() && it.remainingMeters >= 0.0 } ?: return null
    // Arguments are the fallback icon, the distance text, the instruction (empty when null) and
    // the raw artwork.
    return LunarRoverNavigationHud(navigationManeuverFallbackResource(maneuver.artwork), lunarRoverManeuverDistanceText(maneuver.remainingMeters, speedUnit), maneuver.instruction.orEmpty(), maneuver.artwork)
}

fun lunarRoverNavigationSummary(snapshot: ThemeDataSnapshot, speedUnit: SpeedUnitPreference): LunarRoverNavigationSummary? {
    val navigation = snapshot.preferredNavigation
    if (!navigation.active) return null
    // Values appear in a fixed order: duration, distance, arrival clock time, arrival battery;
    // each one is skipped when missing or invalid.
    val values = buildList {
        navigation.remainingSeconds?.takeIf { it.isFinite() && it >= 0.0 }?.let { add(lunarRoverDurationText(it)) }
        navigation.remainingMeters?.takeIf { it.isFinite() && it >= 0.0 }?.let { add(lunarRoverRemainingDistanceText(it, speedUnit)) }
        // Formatted as 24-hour HH:mm in the device's time zone.
        navigation.arrivalAt?.let { add(DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.systemDefault()).format(it)) }
        // Only the upper bound is capped here.
        navigation.arrivalBatteryPercent?.let { add("${it.coerceAtMost(100)}%") }
    }
    // Returning null when nothing is valid means no empty card is drawn.
    if (values.isEmpty()) return null
    return LunarRoverNavigationSummary(values)
}

fun lunarRoverDurationText(remainingSeconds: Double): String {
    // Rounds up to whole minutes: 90 s gives 2, and 3661 s gives 62.
    val totalMinutes = ceil(remainingSeconds.coerceAtLeast(0.0) / 60.0).toInt()
    val minutes = totalMinutes % 60
    // 62 minutes uses the hours-and-minutes form, 60 uses the hour-only form, and 59 or fewer uses
    // minutes.
    return if (totalMinutes < 60) {
        "${totalMinutes}分钟"
    } else if (minutes == 0) {
        "${totalMinutes / 60}小时"
    } else {
        "${totalMinutes / 60}小时${minutes}分"
    }
}

fun lunarRoverRemainingDistanceText(meters: Double, speedUnit: SpeedUnitPreference): String {
    val metric = speedUnit == SpeedUnitPreference.KILOMETERS_PER_HOUR
    // Distance in km, or in miles when imperial.
    val distance = meters / 1_000.0 * if (metric) 1.0 else LunarMilesPerKilometer
    val unitSize = if (metric) 1_000.0 else 5_280.0
    // Converts to metres or feet; for example, 800 m becomes 800 m, or 2625 ft in imperial units.
    val roundedDistance = (distance * unitSize).roundToInt()
    // The large unit is used from one whole km or mile after rounding: 1500 m gives "1.5 km",
    // while 999.6 m rounds up and shows "1 km" through the no-decimals branch.
    return if (roundedDistance >= unitSize) String.format(
        Locale.getDefault(),
        if (distance > 1.0) "%.1f %s" else "%.0f %s",
        distance,
        if (metric) "km" else "mi"
    ) else "$roundedDistance ${if (metric) "m" else "ft"}"
}

fun lunarRoverManeuverDistanceText(meters: Double, speedUnit: SpeedUnitPreference): String = navigationManeuverDistanceText(meters, speedUnit)

fun lunarRoverManeuverIconResource(type: String): Int? = dashboardManeuverFallbackIcon(type)

/**
 * Polar-to-screen conversion with y growing downward.
 */
private fun lunarRoverPoint(center: Offset, radius: Float, angle: Double): Offset = Offset(center.x + cos(angle).toFloat() * radius, center.y + radius * sin(angle).toFloat())
/**
 * Blends the RGB channels linearly from the accent towards the low-battery colour at full opacity;
 * warning 0.5 gives the midpoint.
 */
private fun lunarRoverWarningColor(warning: Double): Color {
    val amount = warning.coerceIn(0.0, 1.0).toFloat()
    val target = MaodouColors.lowBatteryWarning
    return Color(
        LunarAccent.red + (target.red - LunarAccent.red) * amount,
        LunarAccent.green + (target.green - LunarAccent.green) * amount,
        LunarAccent.blue + (target.blue - LunarAccent.blue) * amount,
        1f
    )
}
/**
 * Null is neutral; below 10 is critical, below 20 is low, and any other value uses the foreground
 * colour.
 */
private fun lunarRoverBatteryColor(percent: Int?): Color = when {
    percent == null -> LunarSecondary
    percent < 10 -> MaodouColors.criticalBatteryWarning
    percent < 20 -> MaodouColors.lowBatteryWarning
    else -> LunarForeground
}
