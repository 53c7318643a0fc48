/*
 * Builds a full-screen driving dashboard: map content at the bottom, a gradient that darkens the
 * left and right edges, two circular gauges, and an optional lane-guidance strip. Data flows one
 * way. `dualDialProjection` turns a `ThemeDataSnapshot` into converted, formatted values.
 * `DualDialDashboardTheme` places the gauges for landscape or portrait, and each `DualDialGauge`
 * draws its ring, arcs, text and icons. Power readings are eased over time by
 * `rememberSmoothedDualDialPower` through `dualDialPowerSmoothingStep`, and arc endpoints come
 * from `dualDialGaugeProgress` and are animated. The map can be recorded into one `GraphicsLayer`
 * that both gauges read, together with a screen offset, for their frosted backdrop.
 */
package com.telnovel.tesla.app

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionOnScreen
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.telnovel.tesla.R
import com.telnovel.tesla.model.ManeuverArtworkSnapshot
import com.telnovel.tesla.model.NavigationSnapshot
import com.telnovel.tesla.model.SpeedUnitPreference
import com.telnovel.tesla.model.ThemeDataSnapshot
import com.telnovel.tesla.model.navigationManeuverArtwork
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.components.maodouFrostedGlass
import com.telnovel.tesla.ui.theme.MaodouColors
import com.telnovel.tesla.ui.theme.MaodouFonts
import java.util.Locale
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Used for both speeds and distances; any kilometre value becomes miles by multiplying by this
 * factor.
 */
private const val MilesPerKilometer = 0.6213711922

/**
 * The track colour tints the whole ring as a faint background. The next three colours tint only
 * the part of the ring under the progress arc, and regeneration gets its own colour.
 */
private val DualDialTrack = Color.White.copy(alpha = 0.10f)
private val DualDialActive = Color(0xFF0AE5FF)
private val DualDialPower = Color(0xFF0AE5FF)
private val DualDialRegeneration = Color(0xFF0AFFD2)
private val DualDialSurfaceTint = Color(0xFF2878D0).copy(alpha = 0.10f)
private val DualDialGaugeScrim = MaodouColors.darkText.copy(alpha = 0.28f)

/**
 * Takes one snapshot and lays out the whole dashboard; `active` only affects whether power changes
 * are eased or applied at once.
 */
@Composable
fun DualDialDashboardTheme(
    snapshot: ThemeDataSnapshot,
    speedUnit: SpeedUnitPreference,
    overlayControlsVisible: Boolean,
    mapContent: @Composable BoxScope.() -> Unit,
    modifier: Modifier = Modifier,
    laneGuidanceContent: @Composable (BoxScope.() -> Unit)? = null,
    active: Boolean = true,
    mapBackdropSnapshot: ImageBitmap? = null,
    recordMapContent: Boolean = false,
) {
    // Keyed on both inputs, so unit conversion and text formatting run again only when the
    // snapshot or the unit preference changes.
    val projection = remember(snapshot, speedUnit) { dualDialProjection(snapshot, speedUnit) }
    val speedText = dashboardSpeedText(projection.speedValue)
    // In RPM mode the power target is null, which makes the smoothing helper drop its displayed
    // value to null rather than keep a stale power reading.
    val powerTarget = if (snapshot.vehicleRPMDisplayEnabled) null else snapshot.powerKilowatts
    val displayedPower = rememberSmoothedDualDialPower(powerTarget, active)
    // Negative or non-finite RPM becomes null, which leaves the vehicle gauge arc empty.
    val displayedRPM = snapshot.engineRPM?.takeIf { it.isFinite() && it >= 0 }
    val vehicleGauge = if (snapshot.vehicleRPMDisplayEnabled) displayedRPM else displayedPower
    // A single layer is shared by both gauges, so the map is recorded once per frame, not once per
    // gauge.
    val mapLayer = rememberGraphicsLayer()
    // Holds the screen position of the full-size map box. Both gauges receive this same offset,
    // not their own positions.
    var gaugePositionOnScreen by remember { mutableStateOf(Offset.Zero) }
    // The gauges only blur a backdrop when there is something recorded into the layer.
    val captureLayer = if (mapBackdropSnapshot != null || recordMapContent) mapLayer else null
    // The constraints supply maxWidth and maxHeight, which drive all the scaling below.
    BoxWithConstraints(modifier = modifier.fillMaxSize().background(Color.Black)) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .onGloballyPositioned { gaugePositionOnScreen = it.positionOnScreen() }
                .drawWithContent {
                    // A supplied backdrop snapshot takes precedence over recording the live map
                    // content. Its size is truncated to whole pixels and stretched over the box.
                    when {
                        mapBackdropSnapshot != null -> {
                            mapLayer.record {
                                drawImage(
                                    mapBackdropSnapshot,
                                    dstSize = IntSize(size.width.toInt(), size.height.toInt()),
                                )
                            }
                        }
                        // Recording alone does not put anything on screen; it only fills the layer
                        // that the gauges blur.
                        recordMapContent -> mapLayer.record { this@drawWithContent.drawContent() }
                    }
                    // Draws the map on screen in every branch, including when nothing is recorded.
                    drawContent()
                },
        ) { mapContent() }
        // Blends the edges to 50% black. The middle third, from about 0.339 to 0.661 of the width,
        // stays fully transparent.
        Box(
            modifier = Modifier.fillMaxSize().background(
                Brush.horizontalGradient(
                    0f to Color.Black.copy(alpha = 0.50f),
                    0.33866996f to Color.Transparent,
                    0.66133004f to Color.Transparent,
                    1f to Color.Black.copy(alpha = 0.50f),
                ),
            ),
        )
        val landscape = maxWidth > maxHeight
        // The layout is designed against an 812 x 375 dp reference. For example, a 1000 x 375 dp
        // screen gives scales of 1.23 and 1.0, so the uniform scale is 1.0 and the gauges are 260
        // dp.
        val widthScale = maxWidth.value / 812f
        val heightScale = maxHeight.value / 375f
        val uniformScale = minOf(widthScale, heightScale)
        // In portrait the gauge is the smaller of 66% of the width and 43% of the height left
        // after 80 dp. A 400 x 800 dp screen gives min(264, 309.6) = 264 dp.
        val gaugeSize = if (landscape) (260f * uniformScale).dp else minOf(maxWidth.value * 0.66f, (maxHeight.value - 80f) * 0.43f).dp
        // The ratio to the 260 dp design gauge, passed to each gauge to size its text and icons.
        val unit = gaugeSize.value / 260f
        // Keeps at least 4 dp between a landscape gauge and the screen edge.
        val sideGap = maxOf(50f * uniformScale, 4f).dp
        // Landscape places the gauges side by side and centres them vertically. Portrait stacks
        // them and centres them horizontally; the second starts at 36 dp + gaugeSize, which leaves
        // 16 dp below the first gauge at 20 dp.
        val leftX = if (landscape) sideGap else (maxWidth - gaugeSize) / 2f
        val topY = if (landscape) (maxHeight - gaugeSize) / 2f else 20.dp
        val rightX = if (landscape) maxWidth - sideGap - gaugeSize else leftX
        val rightY = if (landscape) topY else 36.dp + gaugeSize

        // The left or top gauge shows speed as a one-sided arc. Its bottom row holds remaining
        // route distance or trip distance.
        DualDialGauge(
            valueText = speedText,
            unitText = projection.speedUnit,
            value = projection.speedValue,
            maximum = projection.speedMaximum,
            powerGauge = false,
            navigationDisplay = null,
            supplementaryText = projection.speedSupplementaryText,
            supplementaryProgress = projection.speedSupplementaryProgress,
            supplementaryBattery = null,
            supplementaryIconResource = projection.speedSupplementaryIconResource,
            scale = unit,
            backdrop = captureLayer,
            backdropPosition = gaugePositionOnScreen,
            modifier = Modifier.offset(leftX, topY).size(gaugeSize),
        )
        // The right or bottom gauge shows power, or RPM when enabled, with the navigation prompt
        // in place of a number. Its scale is 100 when the value is negative (regeneration) and 300
        // otherwise. In RPM mode, DualDialGauge replaces the scale with 7000.
        DualDialGauge(
            valueText = null,
            unitText = projection.navigation.label,
            value = vehicleGauge,
            maximum = if ((vehicleGauge ?: 0.0) < 0.0) 100.0 else 300.0,
            powerGauge = true,
            navigationDisplay = projection.navigation,
            supplementaryText = projection.batteryText,
            supplementaryProgress = projection.batteryProgress,
            supplementaryBattery = projection.batteryPercent,
            supplementaryIconResource = null,
            scale = unit,
            backdrop = captureLayer,
            backdropPosition = gaugePositionOnScreen,
            modifier = Modifier.offset(rightX, rightY).size(gaugeSize),
            vehicle = projection.vehicle,
        )
        // The lane strip is shown only while overlay controls are hidden, so the two never occupy
        // the top centre at the same time.
        if (!overlayControlsVisible && laneGuidanceContent != null) {
            // The strip never shrinks below 40% of its design size, even on small screens.
            val stripScale = maxOf(0.4f, uniformScale)
            // Only in portrait is the width capped at the screen width minus 24 dp. For example,
            // stripScale 1.2 gives 316.8 dp, which becomes 276 dp on a 300 dp wide screen.
            val availableWidth = if (landscape) {
                264f * stripScale
            } else {
                (264f * stripScale).coerceAtMost((maxWidth.value - 24f))
            }
            // The height follows stripScale, but the corner radius follows uniformScale, so on
            // small screens the corners can shrink more than the strip.
            Box(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .offset(y = 12.dp)
                    .width(availableWidth.dp)
                    .height(88.dp * stripScale)
                    .clip(RoundedCornerShape(20.dp * uniformScale))
                    .background(Color.Black.copy(alpha = 0.52f))
                    .background(DualDialSurfaceTint),
                content = laneGuidanceContent,
            )
        }
    }
}

/**
 * Draws one circular gauge: a track ring, a progress arc masked onto the ring, an optional accent
 * arc along the bottom, a centre number or maneuver icon, a label, and a bottom row with battery
 * or brand content.
 */
@Composable
private fun DualDialGauge(
    valueText: String?,
    unitText: String,
    value: Double?,
    maximum: Double,
    powerGauge: Boolean,
    navigationDisplay: DualDialNavigationDisplay?,
    supplementaryText: String?,
    supplementaryProgress: Double?,
    supplementaryBattery: Int?,
    supplementaryIconResource: Int?,
    scale: Float,
    backdrop: GraphicsLayer?,
    backdropPosition: Offset,
    modifier: Modifier,
    vehicle: DashboardVehiclePresentation = DashboardVehiclePresentation(),
) {
    val outerRingPainter = painterResource(R.drawable.dual_dial_ring)
    // The thresholds are below 10% for critical and below 20% for low. The same colour is used for
    // the supplementary text, so it stays white whenever no battery value is given.
    val batteryIconColor = when {
        supplementaryBattery != null && supplementaryBattery < 10 -> MaodouColors.criticalBatteryWarning
        supplementaryBattery != null && supplementaryBattery < 20 -> MaodouColors.lowBatteryWarning
        else -> Color.White
    }
    // The power gauge in RPM mode is treated as a one-sided gauge on a 7000 scale. Otherwise the
    // power gauge grows from the middle in either direction.
    val progress = remember(value, maximum, powerGauge, vehicle.rpmDisplayEnabled) {
        dualDialGaugeProgress(
            value,
            if (powerGauge && vehicle.rpmDisplayEnabled) 7000.0 else maximum,
            powerGauge && !vehicle.rpmDisplayEnabled,
        )
    }
    // Both Animatables start at the first progress values. Later changes arrive only through the
    // LaunchedEffect below.
    val animatedStart = remember { Animatable(progress.start.toFloat()) }
    val animatedEnd = remember { Animatable(progress.end.toFloat()) }
    // Only the power gauge snaps when the sign flips; the speed gauge never changes sign.
    val transitionRegeneration = powerGauge
    var previousRegeneration by remember { mutableStateOf(progress.regeneration) }
    // Each new progress value cancels any running animation and starts from the current animated
    // position, so rapid updates never restart from zero.
    LaunchedEffect(progress) {
        // Switching between drive and regeneration jumps instead of sweeping across the midpoint.
        val transitionCleared = transitionRegeneration && previousRegeneration != progress.regeneration
        previousRegeneration = progress.regeneration
        // An unavailable reading, such as null, NaN or zero, snaps both ends at once; the arc is
        // then hidden by the availability check when drawing.
        if (!progress.available || transitionCleared) {
            animatedStart.snapTo(progress.start.toFloat())
            animatedEnd.snapTo(progress.end.toFloat())
        } else {
            // Animates both ends over 700 ms, with the start animation launched alongside the end
            // one. coroutineScope returns only when both have finished.
            coroutineScope {
                launch {
                    animatedStart.animateTo(
                        progress.start.toFloat(),
                        tween(700, easing = LinearOutSlowInEasing),
                    )
                }
                animatedEnd.animateTo(
                    progress.end.toFloat(),
                    tween(700, easing = LinearOutSlowInEasing),
                )
            }
        }
    }
    // Navigation accessibility text takes precedence. Without it, the power gauge reads out power,
    // and the speed gauge reads out its number, or zero when the number is missing.
    val semantics = navigationDisplay?.accessibilityText
        ?: if (powerGauge) dualDialPowerAccessibility(value) else "速度 ${valueText ?: "0"} $unitText"
    // Clipping to a circle before the frosted-glass modifier keeps the blurred backdrop and the
    // scrim inside the round gauge.
    Box(
        modifier = modifier
            .clip(CircleShape)
            .maodouFrostedGlass(backdrop, backdropPosition)
            .background(DualDialGaugeScrim)
            .semantics { contentDescription = semantics },
    ) {
        Canvas(Modifier.fillMaxSize()) {
            // Every drawing coordinate is in units of a 260-unit design box scaled to the real
            // canvas width.
            val gaugeScale = size.width / 260f
            val strokeWidth = 13.6106f * gaugeScale
            val ringOrigin = Offset(10f * gaugeScale, 10f * gaugeScale)
            val ringSize = Size(240.326f * gaugeScale, 206.843f * gaugeScale)
            // The full ring is drawn first, faintly tinted, as the unfilled track.
            translate(ringOrigin.x, ringOrigin.y) {
                with(outerRingPainter) {
                    draw(size = ringSize, colorFilter = ColorFilter.tint(DualDialTrack))
                }
            }
            // Draws only when the arc has positive length; a zero-length round-capped arc would
            // still leave a dot.
            if (progress.available && animatedEnd.value > animatedStart.value) {
                // The outer layer isolates the ring tinted in the active colour. The inner DstIn
                // layer then keeps that ring only where the arc stroke is opaque.
                drawIntoCanvas { canvas ->
                    canvas.saveLayer(Rect(Offset.Zero, size), Paint())
                    translate(ringOrigin.x, ringOrigin.y) {
                        with(outerRingPainter) {
                            draw(
                                size = ringSize,
                                colorFilter = ColorFilter.tint(
                                    when {
                                        progress.regeneration -> DualDialRegeneration
                                        powerGauge -> DualDialPower
                                        else -> DualDialActive
                                    },
                                ),
                            )
                        }
                    }
                    // The centre and radius of the masking arc, placed inside the ring drawing's
                    // coordinates so the stroke lies over the ring band.
                    val pivot = ringOrigin + Offset(120.163f * gaugeScale, 120f * gaugeScale)
                    val chartRadius = 113.35f * gaugeScale
                    // Keep only the part of the tinted ring that lies under the progress arc.
                    drawContext.canvas.saveLayer(
                        Rect(Offset.Zero, size),
                        Paint().apply { blendMode = BlendMode.DstIn },
                    )
                    // Progress 0 maps to 135° (lower left, with Compose angles running clockwise
                    // from 3 o'clock), and each full unit adds 270°. So 0.5 lands at 270° (top),
                    // and 1.0 lands at 405° (lower right).
                    drawArc(
                        color = Color.Black,
                        startAngle = 135f + animatedStart.value * 270f,
                        sweepAngle = (animatedEnd.value - animatedStart.value) * 270f,
                        useCenter = false,
                        topLeft = pivot - Offset(chartRadius, chartRadius),
                        size = Size(chartRadius * 2f, chartRadius * 2f),
                        style = Stroke(strokeWidth, cap = StrokeCap.Round),
                    )
                    // The first restore applies the DstIn mask, and the second composites the
                    // masked ring onto the gauge. The two restores must pair with the two
                    // saveLayer calls.
                    drawContext.canvas.restore()
                    drawContext.canvas.restore()
                }
            }
            // The accent arc is inset by 5 design units so its 6-unit stroke stays inside the
            // circular clip.
            val accentStroke = 6f * gaugeScale
            val inset = 5f * gaugeScale
            val availableAccentSize = Size(size.width - inset * 2f, size.height - inset * 2f)
            // The speed gauge always has this accent. The power gauge has it only when battery
            // display is enabled.
            val hasSupplementaryGauge = !powerGauge || vehicle.batteryDisplayEnabled
            if (hasSupplementaryGauge) {
                // Runs from 125° back through 90° to 55°, which is a 70° band across the bottom of
                // the gauge.
                drawArc(
                    color = Color.White.copy(alpha = 0.20f),
                    startAngle = 125f,
                    sweepAngle = -70f,
                    useCenter = false,
                    topLeft = Offset(inset, inset),
                    size = availableAccentSize,
                    style = Stroke(accentStroke, cap = StrokeCap.Round),
                )
            }
            // Zero, negative and non-finite progress are dropped, so no round-capped dot appears
            // when there is nothing to show.
            val visibleSupplementaryProgress = supplementaryProgress?.takeIf {
                (!powerGauge || vehicle.batteryDisplayEnabled) && it.isFinite() && it > 0.0
            }
            if (visibleSupplementaryProgress != null) {
                // The fill covers a proportional share of the 70° band. Progress 0.5, for example,
                // sweeps from 125° to 90°.
                drawArc(
                    color = Color.White,
                    startAngle = 125f,
                    sweepAngle = -70f * visibleSupplementaryProgress.coerceIn(0.0, 1.0).toFloat(),
                    useCenter = false,
                    topLeft = Offset(inset, inset),
                    size = availableAccentSize,
                    style = Stroke(accentStroke, cap = StrokeCap.Round),
                )
            }
        }
        val density = LocalDensity.current
        // Converting dp to sp cancels the user's font scale, so text size tracks the gauge size
        // instead of system font settings.
        val primarySize = with(density) { (93.131f * scale).dp.toSp() }
        val unitSize = with(density) { (20f * scale).dp.toSp() }
        val supplementarySize = with(density) { (18f * scale).dp.toSp() }
        // Tabular figures give each digit the same width, so the number does not shift sideways as
        // the speed changes.
        val primaryNumberStyle = TextStyle(fontFamily = MaodouFonts.text, fontFeatureSettings = "tnum")
        // A gauge without a navigation display shows its number. With one, the number is replaced
        // by a maneuver icon and the label carries the text.
        if (navigationDisplay == null) {
            MaodouText(
                valueText ?: "0",
                Modifier
                    .align(Alignment.Center)
                    .offset(y = (-2f * scale).dp),
                color = Color.White,
                fontSize = primarySize,
                fontWeight = FontWeight.Bold,
                fontFamily = dashboardSpeedFont,
                textAlign = TextAlign.Center,
                style = primaryNumberStyle,
            )
        } else {
            val maneuverIcon = navigationDisplay.iconResource
            // Maneuver artwork, when it resolves to a painter, replaces the bundled icon resource.
            val artworkPainter = rememberNavigationManeuverPainter(navigationDisplay.artwork)
            // A null icon resource leaves the centre empty, even when artwork is present.
            if (maneuverIcon != null) {
                // The paper-plane prompt is drawn smaller and lower than the other maneuver icons.
                val isPaperplane = maneuverIcon == R.drawable.navigation_prompt_paperplane_vector
                val iconSize = if (isPaperplane) 80f else 110f
                val topOffset = if (isPaperplane) -3f else -19f
                if (artworkPainter != null) {
                    Image(
                        painter = artworkPainter,
                        contentDescription = null,
                        modifier = Modifier
                            .align(Alignment.Center)
                            .offset(y = (topOffset * scale).dp)
                            .size((iconSize * scale).dp),
                        contentScale = ContentScale.Fit,
                        colorFilter = ColorFilter.tint(Color.White),
                    )
                } else {
                    Image(
                        painter = painterResource(maneuverIcon),
                        contentDescription = null,
                        modifier = Modifier
                            .align(Alignment.Center)
                            .offset(y = (topOffset * scale).dp)
                            .size((iconSize * scale).dp),
                        contentScale = ContentScale.Fit,
                        colorFilter = ColorFilter.tint(Color.White),
                    )
                }
            }
        }
        MaodouText(
            unitText,
            Modifier
                .align(Alignment.Center)
                .offset(y = 61.dp * scale)
                .width(203.dp * scale),
            color = Color.White.copy(alpha = 0.70f),
            fontSize = unitSize,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            maxLines = 1,
        )
        // A power gauge without battery display shows the brand block in the bottom slot instead
        // of a battery row.
        if (powerGauge && !vehicle.batteryDisplayEnabled) {
            DashboardBrandSport(
                vehicle,
                Modifier
                    .align(Alignment.TopCenter)
                    .offset(y = 217.dp * scale)
                    .size(75.dp * scale, 25.dp * scale),
            )
        } else {
            // The row is capped at 156 design units wide. The power gauge spaces its items 6 units
            // apart and the speed gauge 4.
            Row(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .offset(y = 217.dp * scale)
                    .widthIn(max = 156.dp * scale)
                    .height(25.dp * scale),
                horizontalArrangement = Arrangement.spacedBy(((if (powerGauge) 6f else 4f) * scale).dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A battery value takes precedence over an icon resource; when both are null, the
                // text appears alone.
                if (supplementaryBattery != null) {
                    DualDialBatteryIcon(
                        batteryPercent = supplementaryBattery,
                        color = batteryIconColor,
                        modifier = Modifier.size((24f * scale).dp, (20f * scale).dp),
                    )
                } else if (supplementaryIconResource != null) {
                    Image(
                        painter = painterResource(supplementaryIconResource),
                        contentDescription = null,
                        modifier = Modifier.size((17f * scale).dp),
                        contentScale = ContentScale.Fit,
                        colorFilter = ColorFilter.tint(Color.White),
                    )
                }
                // A null text becomes an empty string, so the row keeps its layout.
                MaodouText(
                    supplementaryText ?: "",
                    color = batteryIconColor,
                    fontSize = supplementarySize,
                    fontWeight = FontWeight.Medium,
                    fontFamily = MaodouFonts.numeric,
                    textAlign = TextAlign.Center,
                    maxLines = 1,
                    style = MaodouFonts.numericStyle,
                )
            }
        }
    }
}

/**
 * Draws a horizontal battery outline with a terminal nub and a fill proportional to the
 * percentage.
 */
@Composable
private fun DualDialBatteryIcon(
    batteryPercent: Int,
    color: Color,
    modifier: Modifier = Modifier,
) {
    // Clamping keeps the fill inside the outline for out-of-range percentages.
    val values = batteryPercent.coerceIn(0, 100)
    Canvas(modifier) {
        // The icon is laid out on a 19.82 x 9.23077 design grid, centered in the canvas.
        val scale = min(size.width / 19.82f, size.height / 9.23077f)
        val origin = Offset(
            (size.width - 19.82f * scale) / 2f,
            (size.height - 9.23077f * scale) / 2f,
        )
        // Offsetting by half the stroke width keeps the outline stroke inside the design grid.
        drawRoundRect(
            color = color,
            topLeft = origin + Offset(0.346154f * scale, 0.346154f * scale),
            size = Size(16.8462f * scale, 8.53846f * scale),
            cornerRadius = CornerRadius(1.5f * scale),
            style = Stroke(0.692308f * scale),
        )
        drawRoundRect(
            color = color,
            topLeft = origin + Offset(18.8969f * scale, 2.76897f * scale),
            size = Size(0.9231f * scale, 3.23077f * scale),
            cornerRadius = CornerRadius(0.46155f * scale),
        )
        // The fill is at most 14.7692 design units wide. At 50% it is 7.3846 units.
        val fillWidth = 14.7692f * values / 100f
        // At 0% no fill is drawn. The corner radius is capped at half the fill width, so narrow
        // fills stay valid rounded rectangles.
        if (fillWidth > 0f) {
            drawRoundRect(
                color = color,
                topLeft = origin + Offset(1.3847f * scale, 1.38449f * scale),
                size = Size(fillWidth * scale, 6.46154f * scale),
                cornerRadius = CornerRadius(min(0.708f, fillWidth / 2f) * scale),
            )
        }
    }
}

/**
 * Eases the displayed power toward the latest target, and resets or jumps immediately when the
 * target is missing or easing does not apply.
 */
@Composable
private fun rememberSmoothedDualDialPower(target: Double?, active: Boolean): Double? {
    // Starts as null, so the first valid target is shown directly instead of easing up from
    // nothing.
    var displayed by remember { mutableStateOf<Double?>(null) }
    // A new target or a change in `active` cancels the running loop. The next loop continues from
    // whatever value is currently displayed.
    LaunchedEffect(target, active) {
        // A null or non-finite target clears the display, which leaves the power arc unavailable.
        if (target == null || !target.isFinite()) {
            displayed = null
            return@LaunchedEffect
        }
        // When inactive, or with no previous value, the display jumps straight to the target.
        if (!active || displayed == null) {
            displayed = target
            return@LaunchedEffect
        }
        // Steps about every 100 ms using the measured elapsed time, clamped to 0.25 s. It stops
        // within 0.5 kW of the target and then snaps exactly.
        var previousFrameNanos = System.nanoTime()
        while (abs(target - (displayed ?: target)) >= 0.5) {
            delay(100)
            val now = System.nanoTime()
            val elapsed = ((now - previousFrameNanos) / 1_000_000_000.0).coerceIn(0.0, 0.25)
            displayed = dualDialPowerSmoothingStep(displayed ?: target, target, elapsed)
            previousFrameNanos = now
        }
        displayed = target
    }
    // Readings under 1 kW either way are shown as zero.
    return displayed?.let { if (abs(it) < 1.0) 0.0 else it }
}

/**
 * Converts a raw snapshot into display values for both gauges: unit-converted speed, distance
 * texts, battery values, the navigation prompt and vehicle presentation.
 */
internal fun dualDialProjection(
    snapshot: ThemeDataSnapshot,
    speedUnit: SpeedUnitPreference,
): DualDialDashboardProjection {
    // Non-finite speed becomes null, and negative speed is clamped to zero before conversion.
    val speedKilometers = snapshot.speedKilometersPerHour?.takeIf { it.isFinite() }
    val speedValue = speedKilometers?.coerceAtLeast(0.0)?.let { dualDialConvertKilometers(it, speedUnit) }
    val navigation = snapshot.preferredNavigation
    // Remaining route distance counts only while navigation is active and the value is a finite,
    // non-negative number.
    val remainingMeters = navigation.remainingMeters
        ?.takeIf { navigation.active && it.isFinite() && it >= 0.0 }
    val recordedTripKilometers = snapshot.tripDistanceKilometers
        ?.takeIf { it.isFinite() && it >= 0.0 }
    val batteryPercent = snapshot.batteryPercent?.coerceIn(0, 100)
    val vehicle = dashboardVehiclePresentation(snapshot)
    // The speed scale is 220 km/h, which is about 136.7 in mph mode. Remaining distance replaces
    // trip distance whenever it exists, and route progress and the remaining-distance icon follow
    // the same condition.
    return DualDialDashboardProjection(
        speedValue = speedValue,
        speedMaximum = dualDialConvertKilometers(220.0, speedUnit),
        speedText = speedValue?.roundToInt()?.toString() ?: "0",
        speedUnit = if (speedUnit == SpeedUnitPreference.KILOMETERS_PER_HOUR) "km/h" else "mph",
        speedSupplementaryText = remainingMeters?.let { dualDialRemainingDistanceText(it, speedUnit) }
            ?: dualDialTripDistanceText(recordedTripKilometers, speedUnit),
        speedSupplementaryProgress = navigation.progress
            ?.takeIf { remainingMeters != null && it.isFinite() }
            ?.coerceIn(0.0, 1.0),
        speedSupplementaryIconResource = if (remainingMeters != null) {
            R.drawable.blue_orbit_remaining_distance_vector
        } else {
            R.drawable.blue_orbit_distance_vector
        },
        navigation = dualDialNavigationDisplay(
            maneuverType = snapshot.mapManeuver?.type,
            maneuverRemainingMeters = snapshot.mapManeuver?.remainingMeters,
            maneuverInstruction = snapshot.mapManeuver?.instruction,
            currentRoute = navigation,
            preparingNavigation = snapshot.navigationWaitingForFreshGps,
            speedUnit = speedUnit,
            artwork = snapshot.mapManeuver?.artwork,
            vehicleGearDisplayEnabled = snapshot.vehicleGearDisplayEnabled,
        ),
        batteryPercent = batteryPercent,
        batteryText = batteryPercent?.let { "$it%" },
        batteryProgress = batteryPercent?.div(100.0),
        vehicle = vehicle,
    )
}

/**
 * Builds the text, icon, accessibility text and artwork for the navigation area. A maneuver
 * distance takes precedence over route distance, which takes precedence over fixed prompts.
 */
fun dualDialNavigationDisplay(
    maneuverType: String?,
    maneuverRemainingMeters: Double?,
    maneuverInstruction: String?,
    currentRoute: NavigationSnapshot,
    preparingNavigation: Boolean,
    speedUnit: SpeedUnitPreference,
    artwork: ManeuverArtworkSnapshot? = navigationManeuverArtwork(maneuverType.orEmpty()),
    vehicleGearDisplayEnabled: Boolean = true,
): DualDialNavigationDisplay {
    // A maneuver distance is used only when artwork exists. By default, artwork is looked up from
    // the maneuver type, with null treated as empty.
    val maneuverDistance = maneuverRemainingMeters?.takeIf {
        it.isFinite() && it >= 0.0 && artwork != null
    }
    // Route distance is considered only when no maneuver distance applies.
    val routeDistance = currentRoute.remainingMeters?.takeIf {
        maneuverDistance == null && currentRoute.active && it.isFinite() && it >= 0.0
    }
    // Without a distance, the preparing state shows its own prompt. Otherwise
    // `vehicleGearDisplayEnabled` chooses between two fixed prompts.
    val primary = when {
        maneuverDistance != null -> dualDialManeuverDistanceText(maneuverDistance, speedUnit)
        routeDistance != null -> dualDialRemainingDistanceText(routeDistance, speedUnit)
            ?: if (vehicleGearDisplayEnabled) "请在车机导航" else "请设置导航"
        preparingNavigation -> "请行驶到出口"
        vehicleGearDisplayEnabled -> "请在车机导航"
        else -> "请设置导航"
    }
    val directionText = maneuverInstruction.orEmpty().trim()
    // For the icon, the preparing state is checked before route distance, while for the text route
    // distance comes first. Artwork is passed on only alongside a maneuver distance.
    return DualDialNavigationDisplay(
        iconResource = when {
            maneuverDistance != null -> navigationManeuverFallbackResource(artwork)
            preparingNavigation -> R.drawable.dashboard_navigation_preparing_vector
            routeDistance != null -> R.drawable.blue_orbit_distance_vector
            else -> R.drawable.navigation_prompt_paperplane_vector
        },
        label = primary,
        accessibilityText = when {
            // Joins the maneuver instruction and the distance with a space, skipping either part
            // if it is blank.
            maneuverDistance != null -> listOf(directionText, primary)
                .filter { it.isNotBlank() }
                .joinToString(" ")
            routeDistance != null -> "当前路线，$primary"
            else -> primary
        },
        artwork = artwork.takeIf { maneuverDistance != null },
    )
}

/**
 * Maps a reading to arc start and end fractions. For example, 150 kW on a 300 scale gives 0.5 to
 * 0.75, −50 kW on a 100 scale gives 0.25 to 0.5, and 110 out of 220 on a one-sided gauge gives 0
 * to 0.5.
 */
fun dualDialGaugeProgress(
    value: Double?,
    maximum: Double,
    powerGauge: Boolean,
): DualDialGaugeProgress {
    // Null or non-finite values count as zero. A maximum below 1 is treated as 1, and the
    // magnitude is clamped to the full ring.
    val safe = value?.takeIf { it.isFinite() } ?: 0.0
    val magnitude = value?.takeIf { it.isFinite() }
        ?.let { (abs(it) / maxOf(maximum, 1.0)).coerceIn(0.0, 1.0) } ?: 0.0
    val isRegeneration = powerGauge && safe < 0.0
    // Power gauges grow from the middle of the ring: regeneration to the left, drive to the right.
    val start = when {
        !powerGauge -> 0.0
        isRegeneration -> 0.5 - magnitude * 0.5
        else -> 0.5
    }
    val end = when {
        !powerGauge -> magnitude
        isRegeneration -> 0.5
        else -> 0.5 + magnitude * 0.5
    }
    // A reading is available only when it is finite and non-zero after scaling, so zero power
    // hides the arc.
    return DualDialGaugeProgress(start, end, isRegeneration, value?.isFinite() == true && magnitude > 0.0)
}

/**
 * Applies exponential easing with a 0.35 s time constant. A 0.1 s step keeps exp(−0.1 / 0.35) ≈
 * 75% of the gap, so it moves about 25% of the way from 100 toward 0, to about 75.2.
 */
fun dualDialPowerSmoothingStep(
    displayed: Double,
    target: Double,
    elapsedSeconds: Double,
): Double {
    val retained = exp(-elapsedSeconds.coerceIn(0.0, 0.25) / 0.35)
    return displayed + (target - displayed) * (1.0 - retained)
}

/**
 * Formats metres as metres or feet below one major unit, and as km or miles above it. Examples:
 * 850.4 m gives 850 m, 1500 m gives 1.5 km, and 12,345 m is floored to 12 km. In imperial mode,
 * 1000 m gives 3281 ft.
 */
fun dualDialRemainingDistanceText(
    meters: Double,
    speedUnit: SpeedUnitPreference,
): String? {
    if (!meters.isFinite() || meters < 0.0) return null
    val metric = speedUnit == SpeedUnitPreference.KILOMETERS_PER_HOUR
    val kilometers = meters / 1_000.0 * if (metric) 1.0 else MilesPerKilometer
    // Only metric distances beyond 10 km drop the decimal; imperial distances keep one decimal at
    // any size.
    if (metric && kilometers > 10.0) return "%.0f".format(Locale.getDefault(), floor(kilometers)) + " km"
    val subunitScale = if (metric) 1_000.0 else 5_280.0
    val subunitValue = (kilometers * subunitScale).roundToInt().toDouble()
    // Rounding happens before this check, so 999.6 m becomes 1000 and falls through to km. There,
    // 0.9996 km is not above 1, so it is printed with no decimals as 1 km.
    if (subunitValue < subunitScale) {
        return subunitValue.roundToInt().toString() + (if (metric) " m" else " ft")
    }
    // Numbers use the default locale, so the decimal separator can be a comma.
    val major = if (kilometers > 1.0) {
        "%.1f".format(Locale.getDefault(), kilometers)
    } else {
        "%.0f".format(Locale.getDefault(), kilometers)
    }
    return "$major ${if (metric) "km" else "mi"}"
}

/**
 * Formats the recorded trip with one decimal below 10 units and none from 10 up, with no space
 * before the unit. For example, 3.46 km gives 3.5km and 12.7 km gives 13km.
 */
fun dualDialTripDistanceText(
    kilometers: Double?,
    speedUnit: SpeedUnitPreference,
): String? {
    if (kilometers == null || !kilometers.isFinite() || kilometers < 0.0) return null
    val converted = dualDialConvertKilometers(kilometers, speedUnit)
    val text = if (converted < 10.0) {
        "%.1f".format(Locale.getDefault(), converted)
    } else {
        "%.0f".format(Locale.getDefault(), converted)
    }
    return text + if (speedUnit == SpeedUnitPreference.KILOMETERS_PER_HOUR) "km" else "mi"
}

/**
 * Delegates to the shared maneuver distance formatter with the same arguments.
 */
fun dualDialManeuverDistanceText(
    meters: Double,
    speedUnit: SpeedUnitPreference,
): String {
    return navigationManeuverDistanceText(meters, speedUnit)
}

/**
 * Kilometre values pass through unchanged in km/h mode and are converted to miles otherwise.
 */
private fun dualDialConvertKilometers(value: Double, speedUnit: SpeedUnitPreference): Double =
    if (speedUnit == SpeedUnitPreference.KILOMETERS_PER_HOUR) value else value * MilesPerKilometer

/**
 * Delegates to the dashboard's maneuver fallback icon lookup.
 */
fun dualDialManeuverIconResource(type: String): Int? =
    dashboardManeuverFallbackIcon(type)

/**
 * Reads out rounded whole kilowatts. Negative values are read as their absolute value with a
 * regeneration suffix, and null or non-finite values use a no-data phrase.
 */
private fun dualDialPowerAccessibility(value: Double?): String = when {
    value == null || !value.isFinite() -> "实时功率，暂无数据"
    value < 0.0 -> "实时功率 ${abs(value).roundToInt()} kW，能量回收"
    else -> "实时功率 ${value.roundToInt()} kW"
}
