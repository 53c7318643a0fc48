/*
 * Renders a speedometer dashboard in Compose: a canvas scene with a glow, dune silhouettes, moving
 * road streaks and a curved speed arc, with text overlays for speed, scale labels, range or a
 * brand block, power or RPM, temperature and time. A ThemeDataSnapshot passes through
 * goldenDunesProjection, which produces display strings and a motion target. goldenDunesMotion
 * then eases that target frame by frame through goldenDunesAdvance, while rememberGoldenDunesPower
 * eases power on its own slower loop. Every element is placed in a fixed design space (1000×562
 * landscape, 390×740 portrait), which goldenDunesGeometry maps to dp using one scale and a canvas
 * origin. The arc is a parabola from goldenDunesArcX, goldenDunesArcY and goldenDunesSlope,
 * sampled into paths and tick points.
 */
package com.telnovel.tesla.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.telnovel.tesla.R
import com.telnovel.tesla.model.SpeedUnitPreference
import com.telnovel.tesla.model.ThemeDataRequirement
import com.telnovel.tesla.model.ThemeDataSnapshot
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.theme.MaodouColors
import com.telnovel.tesla.ui.theme.MaodouFonts
import com.telnovel.tesla.ui.theme.measureMaodou
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.round
import kotlin.math.roundToInt
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Declares the data categories this theme reads from the snapshot; the set holds six requirements.
 */
val GoldenDunesDashboardRequirements: Set<ThemeDataRequirement> = setOf(
    ThemeDataRequirement.WEATHER,
    ThemeDataRequirement.SPEED,
    ThemeDataRequirement.VEHICLE,
    ThemeDataRequirement.CURRENT_TRIP,
    ThemeDataRequirement.CLOCK,
    ThemeDataRequirement.NAVIGATION
)

/**
 * Used both for speed and for range whenever the unit preference is not km/h.
 */
private const val GoldenMilesPerKilometer = 0.6213711922
/**
 * goldenDunesColors blends only Foreground, Secondary, Accent and Highlight toward GoldenDanger;
 * Track, Dune and Regeneration are always drawn unblended.
 */
private val GoldenBackground = Color.Black
private val GoldenForeground = Color(0xFFFFF3DC)
private val GoldenSecondary = Color(0xFFC8B18D)
private val GoldenAccent = Color(0xFFD5A052)
private val GoldenHighlight = Color(0xFFFFE0A4)
private val GoldenTrack = Color(0xFF392D1C)
private val GoldenDune = Color(0xFF080705)
private val GoldenDanger = Color(0xFFFF453A)
private val GoldenRegeneration = Color(0xFF8CF8A9)

/**
 * Top-level composable; renderingActive gates both animation loops and lane guidance, and
 * themeDataAccessEnabled nulls out every data value inside the projection.
 */
@Composable
fun GoldenDunesDashboardTheme(
    snapshot: ThemeDataSnapshot,
    speedUnit: SpeedUnitPreference,
    themeDataAccessEnabled: Boolean,
    renderingActive: Boolean,
    modifier: Modifier = Modifier,
    previewAppearanceEnabled: Boolean = false,
    reduceMotion: Boolean = false,
    safeArea: GoldenDunesSafeArea = GoldenDunesSafeArea(),
    outsideTemperatureCelsius: Double? = snapshot.weather?.temperatureCelsius,
    laneGuidanceContent: (@Composable BoxScope.() -> Unit)? = null
) {
    // Recomputed only when a key changes by equality, so the time text only updates when a
    // snapshot with a new clock value arrives.
    val projection = remember(
        snapshot,
        speedUnit,
        themeDataAccessEnabled,
        renderingActive,
        outsideTemperatureCelsius
    ) {
        goldenDunesProjection(
            snapshot,
            speedUnit,
            themeDataAccessEnabled,
            renderingActive,
            outsideTemperatureCelsius
        )
    }
    val density = LocalDensity.current
    // With RPM display on, the smoother receives null and clears itself, and the raw RPM value is
    // shown without easing.
    val powerKilowatts = if (projection.vehicle.rpmDisplayEnabled) null else projection.powerKilowatts
    val smoothedPower = rememberGoldenDunesPower(powerKilowatts, renderingActive)
    val displayedPower = if (projection.vehicle.rpmDisplayEnabled) {
        projection.powerKilowatts
    } else {
        smoothedPower
    }
    // Returns a State; reading motion.value inside the BoxWithConstraints scope recomposes that
    // scope on every animated frame.
    val motion = goldenDunesMotion(projection.motionTarget, renderingActive, reduceMotion)
    // speedValue is already converted to the selected unit, so no conversion happens here.
    val displayedSpeed = projection.speedValue.toFloat()

    BoxWithConstraints(
        modifier
            .fillMaxSize()
            .background(GoldenBackground)
    ) {
        // Keyed on raw dp values and on safeArea equality, so a resize or inset change rebuilds
        // the mapping.
        val geometry = remember(maxWidth.value, maxHeight.value, previewAppearanceEnabled, safeArea) {
            goldenDunesGeometry(
                maxWidth.value,
                maxHeight.value,
                previewAppearanceEnabled,
                safeArea.left.value,
                safeArea.top.value,
                safeArea.right.value,
                safeArea.bottom.value
            )
        }
        // Colors follow the eased warning value, so the arc fades to red gradually, while the
        // speed digits switch to red immediately on overLimit.
        val colors = goldenDunesColors(motion.value.warning)
        GoldenDunesScene(
            geometry = geometry,
            motion = motion.value,
            colors = colors,
            modifier = Modifier.fillMaxSize()
        )
        // Both frames are horizontally centred in design units: 240 + 520/2 = 500 of 1000, and 15
        // + 360/2 = 195 of 390.
        val speedFrame = if (geometry.landscape) {
            GoldenRect(240f, 148f, 520f, 205f)
        } else {
            GoldenRect(15f, 202f, 360f, 184f)
        }
        // The font size comes from the raw container size, not geometry.scale; fitFrame below can
        // then only shrink it to fit the frame.
        val speedFontSize = goldenDunesAdaptiveSpeedFontSize(
            maxWidth.value,
            maxHeight.value
        )
        // Shows "0" when speed is unavailable, while the accessibility description reports no
        // data.
        GoldenDunesText(
            text = if (projection.speedAvailable) displayedSpeed.roundToInt().toString() else "0",
            frame = geometry.map(speedFrame),
            fontSize = speedFontSize,
            color = if (projection.overLimit) GoldenDanger else GoldenForeground,
            textAlign = TextAlign.Center,
            description = if (projection.speedAvailable) {
                "速度 ${displayedSpeed.roundToInt()} ${projection.speedUnitText}"
            } else {
                "速度，暂无数据"
            },
            fontFamily = dashboardSpeedFont,
            fitFrame = true
        )
        GoldenDunesScaleLabels(geometry, colors.foreground)
        // Landscape places battery and power meters at the sides; portrait puts temperature and
        // time in the top corners, each 24 design units from its edge (246 + 120 = 366 of 390).
        if (geometry.landscape) {
            GoldenDunesSideBattery(geometry, projection, projection.overLimit)
            GoldenDunesSidePower(
                geometry = geometry,
                displayedPower = displayedPower,
                overLimit = projection.overLimit,
                displaysRPM = projection.vehicle.rpmDisplayEnabled
            )
        } else {
            GoldenDunesText(
                text = projection.temperatureText,
                frame = geometry.map(GoldenRect(24f, 44f, 120f, 28f)),
                fontSize = geometry.scale * 17f,
                color = if (projection.overLimit) GoldenDanger else GoldenSecondary,
                textAlign = TextAlign.Start,
                description = "车外温度 ${projection.temperatureText}"
            )
            GoldenDunesText(
                text = projection.timeText,
                frame = geometry.map(GoldenRect(246f, 44f, 120f, 28f)),
                fontSize = geometry.scale * 17f,
                color = if (projection.overLimit) GoldenDanger else GoldenSecondary,
                textAlign = TextAlign.End,
                description = "时间 ${projection.timeText}"
            )
        }
        // The lane box is centred horizontally in design units; in landscape it is 360 wide and
        // 101.16 tall, spanning y 404.64 to 505.8 at x 320.
        if (projection.showsLaneGuidance && laneGuidanceContent != null) {
            val laneWidth = geometry.designWidth * if (geometry.landscape) 0.36f else 0.70f
            val laneHeight = geometry.designHeight * if (geometry.landscape) 0.18f else 0.11f
            val laneBottom = geometry.designHeight * if (geometry.landscape) 0.90f else 0.98f
            val frame = geometry.map(
                GoldenRect(
                    (geometry.designWidth - laneWidth) / 2f,
                    laneBottom - laneHeight,
                    laneWidth,
                    laneHeight
                )
            )
            // The frame is already in container dp, so it is applied as an offset plus an explicit
            // size.
            Box(
                Modifier
                    .offset(frame.x.dp, frame.y.dp)
                    .width(frame.width.dp)
                    .height(frame.height.dp)
            ) { laneGuidanceContent() }
        }
    }
}

/**
 * Draws all non-text visuals in one Canvas; design coordinates go through point(), which adds the
 * canvas origin and scale in dp and then converts to px.
 */
@Composable
private fun GoldenDunesScene(
    geometry: GoldenDunesGeometry,
    motion: GoldenDunesMotion,
    colors: GoldenDunesColors,
    modifier: Modifier
) {
    val density = LocalDensity.current
    // Later draws paint over earlier ones: glow, dunes, clipped band with rays and streaks, fade
    // gradient, arc, progress, ticks and finally the indicator.
    Canvas(modifier) {
        // Maps design coordinates to canvas pixels.
        fun point(x: Float, y: Float) = Offset(
            with(density) { (geometry.canvasLeft + x * geometry.scale).dp.toPx() },
            with(density) { (geometry.canvasTop + y * geometry.scale).dp.toPx() }
        )
        // Pixels per design unit; used for stroke widths and for scaling streak offsets.
        val unit = with(density) { geometry.scale.dp.toPx() }
        val dw = geometry.designWidth
        val dh = geometry.designHeight
        val landscape = geometry.landscape
        // The horizon sits at 64.5% of design height in landscape and 61% in portrait.
        val horizonY = (if (landscape) 0.645f else 0.61f) * dh
        val arcWidth = if (landscape) 24f else 15f
        // Example: speed 60 with no burst gives 0.5 × 0.15 + 1 = 1.075; the maximum is 1.15 + 0.08
        // = 1.23 at full speed ratio and burst.
        val glowScale = min(1.0, motion.speed / 120.0).toFloat() * 0.15f + 1f + motion.burst.toFloat() * 0.08f
        val centerX = dw * 0.5f
        // glowWidth and glowHeight are in dp (design size times scale); the radius is converted to
        // px before drawing.
        val glowCenter = point(centerX, horizonY - 0.005f * dh)
        val glowWidth = 0.92f * dw * geometry.scale
        val glowHeight = dh * 0.35f * geometry.scale
        // The first scale widens by glowScale and stretches height with burst. The second squashes
        // the circle into an ellipse; in portrait the ratio is 259 / 358.8 ≈ 0.72.
        withTransform({
            scale(glowScale, motion.burst.toFloat() * 0.15f + 1f, glowCenter)
            scale(1f, glowHeight / glowWidth, glowCenter)
        }) {
            val glowRadius = glowWidth / 2f
            drawCircle(
                Brush.radialGradient(
                    0f to colors.accent.copy(alpha = 0.5f),
                    0.25f to colors.accent.copy(alpha = 0.1f),
                    1f to Color.Transparent,
                    center = glowCenter,
                    radius = with(density) { glowRadius.dp.toPx() }
                ),
                radius = with(density) { glowRadius.dp.toPx() },
                center = glowCenter
            )
        }

        // Six dune shapes alternate between starting at the left edge (even index) and the
        // mirrored right edge. Integer division gives height factors 0.034, 0.034, 0.067, 0.067,
        // 0.100 and 0.100 of design height.
        for (index in 0 until 6) {
            val mirrored = index % 2 == 1
            val direction = if (mirrored) -1f else 1f
            val baseX = if (mirrored) dw else 0f
            val duneHeight = dh * (index / 2 * 0.033f + 0.034f)
            val path = Path()
            val start = point(baseX, horizonY - 0.45f * duneHeight)
            path.moveTo(start.x, start.y)
            // A negative span for mirrored dunes makes every x offset run leftward from the right
            // edge.
            val span = direction * dw
            val control1 = point(0.17f * span + baseX, horizonY - 1.75f * duneHeight)
            val control2 = point(0.14f * span + baseX, horizonY - 0.95f * duneHeight)
            val crest = point(0.24f * span + baseX, horizonY - 0.55f * duneHeight)
            path.cubicTo(control1.x, control1.y, control2.x, control2.y, crest.x, crest.y)
            val control3 = point(span * 0.35f + baseX, horizonY + 0.18f * duneHeight)
            val control4 = point(span * 0.4f + baseX, horizonY - duneHeight * 0.2f)
            // Every dune ends at the centre just below the horizon, so the left and right halves
            // meet there.
            val end = point(centerX, horizonY + 1f)
            path.cubicTo(control3.x, control3.y, control4.x, control4.y, end.x, end.y)
            // Drops below the horizon at the starting edge and closes, so the dune fills down into
            // the band.
            val bottom = point(baseX, horizonY + dh * 0.06f)
            path.lineTo(bottom.x, bottom.y)
            path.close()
            drawPath(path, GoldenDune)
        }

        // The clip confines rays and streaks to a band 19% of design height below the horizon.
        val bandHeight = dh * 0.19f
        val bandBottom = horizonY + bandHeight
        val bandTopLeft = point(0f, horizonY)
        val bandTopRight = point(dw, horizonY)
        clipRect(
            bandTopLeft.x,
            bandTopLeft.y,
            bandTopRight.x,
            point(0f, bandBottom).y,
            ClipOp.Intersect
        ) {
            // Four rays fan from the centre of the horizon to 0.21 of height below it, which is
            // past the 0.19 band. Fractions outside 0..1 end beyond the canvas width, so only
            // their clipped parts show.
            for (fraction in listOf(-0.35f, 0.04f, 0.96f, 1.35f)) {
                drawLine(
                    colors.accent,
                    point(centerX, horizonY),
                    point(fraction * dw, 0.21f * dh + horizonY),
                    unit * 1f
                )
            }
            // Four streaks at rest, rising linearly to sixteen at 120 km/h or more; at 60 km/h,
            // floor(0.5 × 12) + 4 gives 10.
            val streakCount = min(16, floor(min(1.0, motion.speed / 120.0) * 12.0).toInt() + 4)
            for (index in 0 until streakCount) {
                val lane: Double
                val lanes: Double
                // The first four streaks are central and evenly staggered in phase at quarters.
                // Later streaks pair up by index/2, so indices 4 and 5 share the phase offset 2/6
                // but fall on opposite sides.
                if (index < 4) {
                    lane = index.toDouble()
                    lanes = 4.0
                } else {
                    lane = (index / 2).toDouble()
                    lanes = 6.0
                }
                // Depth grows exponentially from 0.018 at phase 0 to 2.16 at phase 1. It then
                // wraps, so each streak rushes outward from the horizon and restarts.
                val depth = goldenDunesProjection((motion.phase + lane / lanes) % 1.0).toFloat() * glowScale
                // Side streaks alternate left and right by parity, spread 0.25, 0.41 or 0.57 of
                // width by index % 3; for example, index 5 goes right at 0.57 of width.
                val spreadX = if (index < 4) {
                    0f
                } else {
                    (if (index % 2 == 0) -1f else 1f) * dw * (index % 3 * 0.16f + 0.25f)
                }
                val spreadY = dh * 0.21f
                val origin = point(centerX, horizonY)
                // Each streak vertex is scaled by depth around the horizon centre, so the whole
                // quad expands as it approaches.
                fun streakPoint(x: Float, y: Float) = Offset(
                    origin.x + x * depth * unit,
                    origin.y + y * depth * unit
                )
                // The quad is a tapered trapezoid: its near edge sits at 70% of the far position
                // and is 1 unit wide, against 2.4 at the far end, before depth scaling.
                val nearX = 0.7f * spreadX
                val nearY = 0.7f * spreadY
                val p0 = streakPoint(nearX - 0.5f, nearY)
                val p1 = streakPoint(spreadX - 1.2f, spreadY)
                val p2 = streakPoint(1.2f + spreadX, spreadY)
                val p3 = streakPoint(nearX + 0.5f, nearY)
                val streak = Path()
                streak.moveTo(p0.x, p0.y)
                streak.lineTo(p1.x, p1.y)
                streak.lineTo(p2.x, p2.y)
                streak.lineTo(p3.x, p3.y)
                streak.close()
                drawPath(streak, colors.highlight.copy(alpha = 0.6f))
            }
        }

        // Fades the band from transparent to the background colour downward, hiding streaks as
        // they reach the bottom.
        drawRect(
            Brush.verticalGradient(
                0.12f to Color.Transparent,
                1f to GoldenBackground,
                startY = point(0f, horizonY).y,
                endY = point(0f, bandBottom).y
            ),
            point(0f, horizonY),
            Size(dw * unit, bandHeight * unit)
        )

        // Each path is offset along the arc normal by its inset, toward larger y; the outer track
        // sits arcWidth + 7 design units below the base line.
        val track = goldenDunesArcPath(geometry, 0f, 1.0, this.density)
        val outerTrack = goldenDunesArcPath(geometry, arcWidth + 7f, 1.0, this.density)
        val halfArc = arcWidth * 0.5f
        val progressBand = goldenDunesArcPath(geometry, halfArc, motion.progress, this.density)
        val progressLine = goldenDunesArcPath(geometry, 0f, motion.progress, this.density)
        drawPath(track, colors.accent, style = Stroke(unit * 1.1f))
        drawPath(outerTrack, GoldenTrack, style = Stroke(unit * 0.55f))
        // Skipped at zero progress, where the partial paths would contain only a single moveTo.
        if (motion.progress > 0.0) {
            drawPath(
                progressBand,
                Brush.linearGradient(
                    0f to colors.highlight.copy(alpha = 0.02f),
                    0.45f to colors.highlight.copy(alpha = 0.5f),
                    1f to colors.highlight.copy(alpha = 0.04f),
                    start = point(0f, 0f),
                    end = point(dw, 0.6f * dh)
                ),
                style = Stroke(arcWidth * unit)
            )
            drawPath(progressLine, colors.accent.copy(alpha = 0.24f), style = Stroke(unit * 8f))
            drawPath(progressLine, colors.highlight, style = Stroke(unit * 1.8f))
        }
        // Major ticks fall every ticks/4 steps (25 or 10), giving five at 0, 0.25, 0.5, 0.75 and 1
        // to match the 0–200 labels; every fifth tick is drawn medium length.
        val ticks = if (landscape) 100 else 40
        for (tick in 0..ticks) {
            val progress = tick.toDouble() / ticks
            val major = tick % (ticks / 4) == 0
            val inset = if (major) arcWidth - 2f else if (tick % 5 == 0) arcWidth - 5f else halfArc
            drawLine(
                if (major) colors.foreground else colors.secondary,
                goldenDunesArcPointPx(geometry, progress, 3f, this.density),
                goldenDunesArcPointPx(geometry, progress, inset, this.density),
                (if (major) 1.4f else 0.5f) * unit
            )
        }
        // Only drawn when speed is available. The needle is drawn vertically and then rotated by
        // the tangent angle, so it ends up along the arc normal.
        if (motion.hasSpeed) {
            val indicator = goldenDunesArcPointPx(geometry, motion.progress, 0f, this.density)
            // The slope is dy/dx in design units; since scale is uniform, the same angle holds in
            // pixels.
            val angle = (atan(
                goldenDunesSlope(
                    motion.progress,
                    dw.toDouble(),
                    dh.toDouble(),
                    landscape
                )
            ) * 180.0 / PI).toFloat()
            rotate(angle, indicator) {
                drawLine(
                    colors.accent.copy(alpha = 0.3f),
                    indicator - Offset(0f, unit * 5f),
                    indicator + Offset(0f, (arcWidth + 5f) * unit),
                    (if (landscape) 8f else 6f) * unit,
                    cap = StrokeCap.Round
                )
                drawLine(
                    colors.foreground,
                    indicator - Offset(0f, unit * 3f),
                    indicator + Offset(0f, (arcWidth + 3f) * unit),
                    (if (landscape) 3f else 2f) * unit
                )
            }
        }
    }
}

/**
 * Places labels 0, 50, 100, 150 and 200 at arc progress 0 to 1. The negative inset puts them on
 * the opposite side of the arc from the ticks, each in a 45×24 box centred on the point.
 */
@Composable
private fun BoxScope.GoldenDunesScaleLabels(
    geometry: GoldenDunesGeometry,
    color: Color
) {
    val density = LocalDensity.current
    for (index in 0 until 5) {
        val point = goldenDunesArcPointDp(
            geometry,
            index / 4.0,
            if (geometry.landscape) -23f else -20f
        )
        MaodouText(
            text = (index * 50).toString(),
            modifier = Modifier
                .offset(
                    (point.x - geometry.scale * 22.5f).dp,
                    (point.y - geometry.scale * 12f).dp
                )
                .width((geometry.scale * 45f).dp)
                .height((geometry.scale * 24f).dp),
            color = color,
            fontSize = with(density) { ((if (geometry.landscape) 15f else 12f) * geometry.scale).dp.toSp() },
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
    }
}

/**
 * When battery display is disabled it shows DashboardBrandSport in the same slot and returns
 * early; otherwise it draws a battery icon and a range label.
 */
@Composable
private fun BoxScope.GoldenDunesSideBattery(
    geometry: GoldenDunesGeometry,
    projection: GoldenDunesProjection,
    overLimit: Boolean
) {
    if (!projection.vehicle.batteryDisplayEnabled) {
        val frame = geometry.map(
            GoldenRect(
                68f,
                334f + 1f / 3f,
                190f,
                63f + 1f / 3f
            )
        )
        DashboardBrandSport(
            vehicle = projection.vehicle,
            modifier = Modifier
                .offset(frame.x.dp, frame.y.dp)
                .width(frame.width.dp)
                .height(frame.height.dp)
        )
        return
    }
    val icon = geometry.map(GoldenRect(68f, 320f, 50f, 42f))
    val label = geometry.map(GoldenRect(68f, 364f, 190f, 38f))
    // Battery warnings take priority over the overspeed red; see goldenDunesBatteryColor.
    val batteryColor = goldenDunesBatteryColor(projection.batteryPercent, overLimit)
    GoldenDunesBatteryIcon(
        percent = projection.batteryPercent,
        color = batteryColor,
        modifier = Modifier
            .offset(icon.x.dp, icon.y.dp)
            .width(icon.width.dp)
            .height(icon.height.dp)
    )
    GoldenDunesText(
        text = projection.rangeText,
        frame = label,
        fontSize = geometry.scale * 24f,
        color = batteryColor,
        textAlign = TextAlign.Start,
        description = if (projection.rangeAvailable) "续航 ${projection.rangeText}" else "续航，暂无数据"
    )
}

/**
 * Draws a horizontal meter and a value label on the right side. Negative kW means regeneration and
 * is drawn green using its magnitude; for example, −75 kW fills half the 150 kW scale.
 */
@Composable
private fun BoxScope.GoldenDunesSidePower(
    geometry: GoldenDunesGeometry,
    displayedPower: Double?,
    overLimit: Boolean,
    displaysRPM: Boolean
) {
    val meter = geometry.map(GoldenRect(742f, 332f, 190f, 8f))
    val label = geometry.map(GoldenRect(742f, 364f, 190f, 38f))
    // Regeneration only applies in kW mode; RPM values are filtered to be non-negative upstream.
    val regenerating = !displaysRPM && displayedPower != null && displayedPower < 0
    val meterColor = if (regenerating) {
        GoldenRegeneration
    } else if (overLimit) {
        GoldenDanger
    } else {
        GoldenHighlight
    }
    Box(
        Modifier
            .offset(meter.x.dp, meter.y.dp)
            .width(meter.width.dp)
            .height(meter.height.dp)
            .clip(RoundedCornerShape((geometry.scale * 4f).dp))
            .background(GoldenTrack)
    ) {
        // With no value, only the empty track is drawn.
        if (displayedPower != null) {
            val ratio = if (displaysRPM) {
                dashboardRPMProgress(displayedPower)
            } else {
                (abs(displayedPower) / 150.0)
                    .coerceIn(0.0, 1.0)
                    .toFloat()
            }
            Box(
                Modifier
                    .width(meter.width.dp * ratio)
                    .height(meter.height.dp)
                    .clip(RoundedCornerShape((geometry.scale * 4f).dp))
                    .background(meterColor)
            )
        }
    }
    // A null kW value renders as "0 kW" while the description reports no data; RPM shows dashes
    // instead.
    val text = if (displaysRPM) {
        displayedPower?.roundToInt()?.let { "$it RPM" } ?: "-- RPM"
    } else {
        "${abs(displayedPower ?: 0.0).roundToInt()} kW"
    }
    GoldenDunesText(
        text = text,
        frame = label,
        fontSize = geometry.scale * 24f,
        color = if (regenerating) GoldenRegeneration else if (overLimit) GoldenDanger else GoldenForeground,
        textAlign = TextAlign.End,
        description = when {
            displaysRPM && displayedPower != null -> "发动机转速 ${displayedPower.roundToInt()} RPM"
            displaysRPM -> "发动机转速，暂无数据"
            displayedPower != null -> "功率 ${abs(displayedPower).roundToInt()} kW"
            else -> "功率，暂无数据"
        }
    )
}

/**
 * Draws single-line bold tabular text in a design frame. With fitFrame, it measures at the base
 * size and shrinks to 96% of the tighter dimension, never enlarging.
 */
@Composable
private fun GoldenDunesText(
    text: String,
    frame: GoldenRect,
    fontSize: Float,
    color: Color,
    textAlign: TextAlign,
    description: String,
    fontFamily: FontFamily = MaodouFonts.text,
    fitFrame: Boolean = false
) {
    val density = LocalDensity.current
    val textMeasurer = rememberTextMeasurer()
    val baseSp = with(density) { fontSize.dp.toSp() }
    val baseStyle = TextStyle(
        fontSize = baseSp,
        fontWeight = FontWeight.Bold,
        fontFamily = fontFamily,
        fontFeatureSettings = "tnum",
        platformStyle = PlatformTextStyle(includeFontPadding = false)
    )
    val scaleToFrame = if (fitFrame) {
        // Measured without wrapping, so the width reflects the whole string on one line.
        val measured = textMeasurer.measureMaodou(text, baseStyle, softWrap = false, maxLines = 1)
        val widthPx = with(density) { frame.width.dp.toPx() }
        // Example: a 1040×410 px frame and a 1200×500 px measurement give min(998.4/1200,
        // 393.6/500) ≈ 0.787. coerceAtLeast(1) keeps empty text from dividing by zero.
        val heightPx = with(density) { frame.height.dp.toPx() }
        (minOf(
            widthPx * 0.96f / measured.size.width.coerceAtLeast(1),
            heightPx * 0.96f / measured.size.height.coerceAtLeast(1)
        )).coerceAtMost(1f)
    } else 1f
    MaodouText(
        text = text,
        modifier = Modifier
            .offset(frame.x.dp, frame.y.dp)
            .width(frame.width.dp)
            .height(frame.height.dp)
            .semantics { contentDescription = description },
        color = color,
        fontSize = baseSp * scaleToFrame,
        fontWeight = FontWeight.Bold,
        fontFamily = fontFamily,
        textAlign = textAlign,
        maxLines = 1,
        style = baseStyle
    )
}

/**
 * Fits a 19.82 × 9.23077 artwork box uniformly into the given size and centres it. It then draws
 * the tinted frame, plus a fill clipped to the cavity whose width is proportional to percent.
 */
@Composable
private fun GoldenDunesBatteryIcon(
    percent: Int?,
    color: Color,
    modifier: Modifier
) {
    BoxWithConstraints(modifier) {
        val width = maxWidth.value
        val height = maxHeight.value
        val scale = minOf(
            width / 19.82f,
            height / 9.23077f
        )
        val originX = (width - 19.82f * scale) * 0.5f
        val originY = (height - 9.23077f * scale) * 0.5f
        Image(
            painter = painterResource(R.drawable.blue_orbit_battery_frame),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Fit,
            colorFilter = ColorFilter.tint(color)
        )
        // Null percent counts as 0, so no fill is drawn; values outside 0..100 are clamped.
        val level = ((percent ?: 0) / 100f).coerceIn(0f, 1f)
        if (level > 0) {
            // At 50% the fill is 0.5 × 14.7692 = 7.3846 artwork units wide, out of a
            // 6.46154-unit-tall cavity.
            val fillWidth = 14.7692f * scale * level
            val cavityX = originX + 1.3847f * scale
            val cavityY = originY + 1.38449f * scale
            Box(
                Modifier
                    .offset(cavityX.dp, cavityY.dp)
                    .requiredSize(
                        fillWidth.dp,
                        (6.46154f * scale).dp
                    )
                    .graphicsLayer {
                        clip = true
                        // The corner radius is capped at half the fill width so very low levels
                        // still clip to a valid pill shape.
                        shape = RoundedCornerShape(minOf(scale * 0.708f, fillWidth * 0.5f).dp)
                    }
            ) {
                // The full-size fill image is shifted back by the cavity offset so it lines up
                // exactly with the frame; the clipping box reveals only the filled part.
                Image(
                    painter = painterResource(R.drawable.blue_orbit_battery),
                    contentDescription = null,
                    modifier = Modifier
                        .wrapContentSize(Alignment.TopStart, unbounded = true)
                        .offset((-cavityX).dp, (-cavityY).dp)
                        .requiredSize(this@BoxWithConstraints.maxWidth, this@BoxWithConstraints.maxHeight),
                    contentScale = ContentScale.Fit,
                    colorFilter = ColorFilter.tint(color)
                )
            }
        }
    }
}

/**
 * Returns an eased power value. Each change of target or active cancels the previous effect and
 * starts a new one from the current displayed value.
 */
@Composable
private fun rememberGoldenDunesPower(
    target: Double?,
    active: Boolean
): Double? {
    val displayed = remember { mutableStateOf<Double?>(null) }
    LaunchedEffect(target, active) {
        // Null or non-finite input clears the display immediately.
        if (target == null || !target.isFinite()) {
            displayed.value = null
            return@LaunchedEffect
        }
        val initial = displayed.value
        if (initial == null) {
            // 首帧立即显示真实功率。
            displayed.value = target
            return@LaunchedEffect
        }
        if (!active) {
            // 未激活时保持当前显示值。
            return@LaunchedEffect
        }
        // Ticks roughly every 100 ms and stops once within 0.5 of the target, then snaps. From 0
        // toward 100 with 0.1 s elapsed, the first step reaches about 24.9.
        var lastTick = System.nanoTime()
        while (abs(target - (displayed.value ?: target)) >= 0.5) {
            delay(100L)
            val now = System.nanoTime()
            // Clamped to 0..0.25 s so a stalled coroutine cannot jump past the target.
            val elapsedSeconds = ((now - lastTick) / 1_000_000_000.0).coerceIn(0.0, 0.25)
            displayed.value = goldenDunesPowerStep(
                displayed = displayed.value ?: target,
                target = target,
                elapsedSeconds = elapsedSeconds
            )
            lastTick = now
        }
        displayed.value = target
    }
    return displayed.value
}

/**
 * Restarts whenever the target or flags change and keeps the current value as its starting point.
 * The animating branch loops every frame while the composition is active, even after settling,
 * because phase keeps advancing.
 */
@Composable
private fun goldenDunesMotion(
    target: GoldenDunesMotionTarget,
    renderingActive: Boolean,
    reduceMotion: Boolean
): State<GoldenDunesMotion> = produceState(GoldenDunesMotion.from(target), target, renderingActive, reduceMotion) {
    // The static branch snaps to the target without easing; copy keeps the existing phase, so
    // streaks freeze in place.
    if (!renderingActive || reduceMotion || !target.hasSpeed || target.speed == 0.0) {
        value = value.copy(
            speed = target.speed,
            progress = target.progress,
            burst = 0.0,
            warning = if (target.overLimit) 1.0 else 0.0,
            hasSpeed = target.hasSpeed
        )
        return@produceState
    }
    // lastFrame starts at zero, so the first frame advances with dt 0.
    var lastFrame = 0L
    while (isActive) {
        withFrameNanos { frameNanos ->
            val raw = if (lastFrame == 0L) 0.0 else (frameNanos - lastFrame) / 1_000_000_000.0
            val seconds = raw.coerceIn(0.0, 0.05)
            lastFrame = frameNanos
            value = goldenDunesAdvance(value, target, seconds)
        }
    }
}

/**
 * In landscape outside preview it uses the larger axis scale to cover the container, which may
 * crop; otherwise it fits within the safe area. At 1200×600 the scale is 1.2 and canvasTop is 300
 * − 337.2 = −37.2.
 */
internal fun goldenDunesGeometry(
    width: Float,
    height: Float,
    previewAppearance: Boolean,
    safeLeft: Float = 0f,
    safeTop: Float = 0f,
    safeRight: Float = 0f,
    safeBottom: Float = 0f
): GoldenDunesGeometry {
    val landscape = width > height
    // Landscape outside preview fills the canvas and ignores the safe area.
    val fill = landscape && !previewAppearance
    val originX = if (fill) 0f else safeLeft
    val originY = if (fill) 0f else safeTop
    val availableWidth = if (fill) width else max(0f, width - safeLeft - safeRight)
    val availableHeight = if (fill) height else max(0f, height - safeTop - safeBottom)
    val designWidth = if (landscape) 1000f else 390f
    val designHeight = if (landscape) 562f else 740f
    val scaleX = availableWidth / designWidth
    val scaleY = availableHeight / designHeight
    // The 0.01 floor keeps the scale positive when the safe area leaves no room.
    val scale = max(0.01f, if (fill) max(scaleX, scaleY) else min(scaleX, scaleY))
    return GoldenDunesGeometry(
        landscape,
        designWidth,
        designHeight,
        scale,
        originX + availableWidth / 2f - designWidth * scale / 2f,
        originY + availableHeight / 2f - designHeight * scale / 2f
    )
}

/**
 * Converts a snapshot into display values. The temperature unit follows the speed unit, and
 * negative speed clamps to zero.
 */
internal fun goldenDunesProjection(
    snapshot: ThemeDataSnapshot,
    speedUnit: SpeedUnitPreference,
    dataAccessEnabled: Boolean,
    presentationActive: Boolean,
    outsideTemperatureCelsius: Double? = snapshot.weather?.temperatureCelsius
): GoldenDunesProjection {
    val speedKilometersPerHour = if (dataAccessEnabled) {
        snapshot.speedKilometersPerHour?.takeIf { it.isFinite() }
    } else {
        null
    }
    val speed = speedKilometersPerHour?.coerceAtLeast(0.0) ?: 0.0
    val kilometers = speedUnit == SpeedUnitPreference.KILOMETERS_PER_HOUR
    val speedValue = if (kilometers) speed else speed * GoldenMilesPerKilometer
    val acceleration = if (dataAccessEnabled) {
        snapshot.accelerationMetersPerSecondSquared?.takeIf { it.isFinite() } ?: 0.0
    } else {
        0.0
    }
    // A limit counts only when it is valid and positive; overLimit always compares km/h speed with
    // the km/h limit, whatever the display unit.
    val speedLimit = snapshot.roadSpeedLimit
        ?.takeIf { dataAccessEnabled && it.valid && (it.kilometersPerHour ?: 0) > 0 }
        ?.kilometersPerHour
    val overLimit = speedLimit != null && speed > speedLimit
    val range = snapshot.rangeKilometers?.takeIf { dataAccessEnabled && it.isFinite() && it >= 0.0 }
    // Example: 150 km in miles is 93.2, formatted with one decimal because it is under 100.
    val rangeValue = (range ?: 0.0) * if (kilometers) 1.0 else GoldenMilesPerKilometer
    val celsius = outsideTemperatureCelsius?.takeIf { dataAccessEnabled && it.isFinite() }
    val temperature = if (kilometers) celsius else celsius?.let { it * 1.8 + 32.0 }
    val navigationActive = snapshot.navigationActive
    val vehicle = dashboardVehiclePresentation(snapshot)
    val speedAvailable = speedKilometersPerHour != null
    val speedUnitText = if (kilometers) "km/h" else "mph"
    val batteryPercent = snapshot.batteryPercent?.takeIf { dataAccessEnabled }?.coerceIn(0, 100)
    val rangeText = String.format(
        Locale.getDefault(),
        if (rangeValue < 100.0) "%.1f %s" else "%.0f %s",
        rangeValue,
        if (kilometers) "km" else "mi"
    )
    val rangeAvailable = range != null && dataAccessEnabled
    // The snapshot flag picks RPM or kW. RPM must be non-negative, while kW may be negative for
    // regeneration.
    val power = (if (snapshot.vehicleRPMDisplayEnabled) snapshot.engineRPM else snapshot.powerKilowatts)
        ?.takeIf {
            dataAccessEnabled && it.isFinite() && (!snapshot.vehicleRPMDisplayEnabled || it >= 0.0)
        }
    // Missing temperature prints as zero degrees in the selected unit.
    val temperatureText = String.format(
        Locale.getDefault(),
        "%.0f°%s",
        temperature ?: 0.0,
        if (kilometers) "C" else "F"
    )
    // Formats the snapshot clock as 24-hour HH:mm in the system time zone and locale.
    val timeText = DateTimeFormatter.ofPattern("HH:mm", Locale.getDefault())
        .withZone(ZoneId.systemDefault())
        .format(snapshot.clock)
    // Lane guidance needs data access, active rendering and active navigation together.
    val showsLaneGuidance = dataAccessEnabled && presentationActive && navigationActive
    // Burst needs available speed and |acceleration| above 0.2; for example, 1.5 m/s² gives 0.5,
    // capped at 1.
    val burst = if (speedKilometersPerHour != null && abs(acceleration) > 0.2) {
        min(1.0, abs(acceleration) / 3.0)
    } else {
        0.0
    }
    // The motion speed stays in km/h, clamped to 0..220. Progress uses the display-unit value over
    // 200, so 100 mph gives 0.5, matching the 0–200 labels.
    val motionTarget = GoldenDunesMotionTarget(
        goldenDunesSpeed(speed),
        goldenDunesProgress(speedValue),
        burst,
        overLimit,
        speedKilometersPerHour != null
    )
    return GoldenDunesProjection(
        speedValue,
        speedAvailable,
        speedUnitText,
        batteryPercent,
        rangeText,
        rangeAvailable,
        power,
        temperatureText,
        timeText,
        overLimit,
        showsLaneGuidance,
        motionTarget,
        vehicle
    )
}

/**
 * Eases speed, progress, burst and warning toward the target at different rates and advances the
 * streak phase. At 120 km/h with no burst the phase gains 0.255 per second, about 3.9 s per cycle;
 * at rest it gains 0.035 per second.
 */
internal fun goldenDunesAdvance(
    current: GoldenDunesMotion,
    target: GoldenDunesMotionTarget,
    elapsedSeconds: Double
): GoldenDunesMotion {
    val dt = elapsedSeconds.coerceIn(0.0, 0.05)
    val speed = goldenDunesSmooth(current.speed, target.speed, dt, 4.0)
    val progress = goldenDunesSmooth(current.progress, target.progress, dt, 12.0)
    val burst = goldenDunesSmooth(current.burst, target.burst, dt, 6.0)
    val speedRatio = min(1.0, speed / 120.0)
    return GoldenDunesMotion(
        speed,
        progress,
        burst,
        (current.phase + (speedRatio * 0.22 + 0.035 + 0.06 * burst) * dt) % 1.0,
        goldenDunesSmooth(current.warning, if (target.overLimit) 1.0 else 0.0, dt, 8.0),
        target.hasSpeed
    )
}

/**
 * A parabola lowest at progress 0.5, where y is 0.14 of height in landscape and 0.16 in portrait.
 * It rises to 0.47 and 0.31 at both ends.
 */
fun goldenDunesArcY(progress: Double, height: Double, landscape: Boolean): Double =
    height * ((if (landscape) 0.14 else 0.16) + (if (landscape) 0.33 else 0.15) * (progress * 2.0 - 1.0).pow(2))

// Perspective depth of a road streak at the given phase.
fun goldenDunesProjection(phase: Double): Double = 120.0.pow(phase) * 0.018

/**
 * Exponential easing that does not depend on frame rate; from 0 to 1 with dt 0.05 and rate 12 it
 * reaches about 0.451. A negative dt counts as zero.
 */
fun goldenDunesSmooth(current: Double, target: Double, dt: Double, rate: Double): Double =
    current + (target - current) * (1.0 - exp(-rate * max(0.0, dt)))

/**
 * The upper bound of 220 caps the streak count, glow and phase rate inputs, which saturate at 120
 * anyway.
 */
fun goldenDunesSpeed(speed: Double): Double =
    if (speed.isFinite()) speed.coerceIn(0.0, 220.0) else 0.0

/**
 * Non-finite input yields 0 rather than propagating NaN into the arc.
 */
fun goldenDunesProgress(speed: Double): Double =
    if (speed.isFinite()) (speed / 200.0).coerceIn(0.0, 1.0) else 0.0

/**
 * Uses a 0.35 s time constant with its own 0.25 s clamp, independent of the caller's clamp.
 */
fun goldenDunesPowerStep(displayed: Double, target: Double, elapsedSeconds: Double): Double =
    displayed + (target - displayed) * (1.0 - exp(-elapsedSeconds.coerceIn(0.0, 0.25) / 0.35))

/**
 * Example: a 390×844 portrait gives round(390 × 190 / 430) = 172; a 1280×720 landscape computes
 * 334.9 and is capped at 200.
 */
fun goldenDunesAdaptiveSpeedFontSize(width: Float, height: Float): Float {
    val maximum = if (width > height) 200f else 190f
    return round(min(min(width, height) * maximum / 430f, maximum))
}

/**
 * Returns container dp. It offsets the arc point along the unit normal (−slope, 1)/length by
 * inset; landscape adds 24 design units to y.
 */
private fun goldenDunesArcPointDp(geometry: GoldenDunesGeometry, progress: Double, inset: Float): Offset {
    val slope = goldenDunesSlope(
        progress,
        geometry.designWidth.toDouble(),
        geometry.designHeight.toDouble(),
        geometry.landscape
    )
    val length = hypot(slope, 1.0)
    val topOffset = if (geometry.landscape) 24.0 else 0.0
    val x = goldenDunesArcX(progress, geometry.designWidth.toDouble())
    val y = goldenDunesArcY(progress, geometry.designHeight.toDouble(), geometry.landscape) + topOffset + inset / length
    return Offset(
        geometry.canvasLeft + (x - slope / length * inset).toFloat() * geometry.scale,
        geometry.canvasTop + y.toFloat() * geometry.scale
    )
}

/**
 * Multiplies dp by the density scale factor to get canvas pixels.
 */
private fun goldenDunesArcPointPx(
    geometry: GoldenDunesGeometry,
    progress: Double,
    inset: Float,
    density: Float
): Offset {
    val point = goldenDunesArcPointDp(geometry, progress, inset)
    return Offset(point.x * density, point.y * density)
}

/**
 * Samples the arc in 160 equal progress steps and appends the exact end for partial progress. For
 * example, end 0.503 gives points at steps 0 to 80 plus one at 0.503.
 */
private fun goldenDunesArcPath(
    geometry: GoldenDunesGeometry,
    inset: Float,
    endProgress: Double,
    density: Float
): Path {
    val path = Path()
    val end = endProgress.coerceIn(0.0, 1.0)
    val steps = end * 160.0
    val lastStep = floor(steps).toInt()
    for (step in 0..lastStep) {
        val point = goldenDunesArcPointPx(geometry, step / 160.0, inset, density)
        if (step == 0) {
            path.moveTo(point.x, point.y)
        } else {
            path.lineTo(point.x, point.y)
        }
    }
    if (steps > lastStep) {
        val point = goldenDunesArcPointPx(geometry, end, inset, density)
        path.lineTo(point.x, point.y)
    }
    return path
}

/**
 * Linear RGB blend toward GoldenDanger; at warning 1 all four colours equal GoldenDanger, and
 * alpha is always forced to 1.
 */
private fun goldenDunesColors(warning: Double): GoldenDunesColors {
    val amount = warning.coerceIn(0.0, 1.0).toFloat()
    // Blends the color towards GoldenDanger by the warning amount.
    fun mix(color: Color) = Color(
        red = color.red + (GoldenDanger.red - color.red) * amount,
        green = color.green + (GoldenDanger.green - color.green) * amount,
        blue = color.blue + (GoldenDanger.blue - color.blue) * amount,
        alpha = 1f
    )
    return GoldenDunesColors(
        mix(GoldenForeground),
        mix(GoldenSecondary),
        mix(GoldenAccent),
        mix(GoldenHighlight)
    )
}

/**
 * Checked in order: below 10 is critical, below 20 is low, then overspeed, then the default; null
 * percent skips both battery cases.
 */
private fun goldenDunesBatteryColor(percent: Int?, overLimit: Boolean): Color = when {
    percent != null && percent < 10 -> MaodouColors.criticalBatteryWarning
    percent != null && percent < 20 -> MaodouColors.lowBatteryWarning
    overLimit -> GoldenDanger
    else -> GoldenForeground
}

/**
 * Leaves an 8% margin on each side: progress 0 maps to 0.08 of width and progress 1 to 0.92.
 */
fun goldenDunesArcX(progress: Double, width: Double): Double = width * (progress * 0.84 + 0.08)

/**
 * The derivative of goldenDunesArcY over that of goldenDunesArcX: 4hk(2p − 1) divided by 0.84w, so
 * it is zero at the centre.
 */
fun goldenDunesSlope(progress: Double, width: Double, height: Double, landscape: Boolean): Double =
    height * (if (landscape) 0.33 else 0.15) * 4.0 * (progress * 2.0 - 1.0) / (width * 0.84)
