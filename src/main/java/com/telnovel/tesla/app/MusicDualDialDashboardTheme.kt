/*
 * Renders a driving dashboard with two round gauges on either side of a now-playing panel. The
 * speed gauge shows speed plus a route or trip distance readout. The power gauge shows power or
 * RPM, with gear, manoeuvre or brand content in its centre and battery below.
 * musicDualDialPresentation turns a ThemeDataSnapshot into a MusicDualDialDashboardPresentation of
 * texts, fractions and colours; the top composable remembers it and animates its fractions into
 * the two rings. musicDualDialLayout derives a scale and spacings from the window size and safe
 * insets, and MusicDualDialLayoutContent places the gauges, music panel and lane-guidance box in a
 * row (landscape) or a column (portrait).
 */
package com.telnovel.tesla.app

import android.animation.ValueAnimator
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import com.telnovel.tesla.model.PresentationSource
import com.telnovel.tesla.model.SpeedUnitPreference
import com.telnovel.tesla.model.ThemeDataRequirement
import com.telnovel.tesla.model.ThemeDataSnapshot
import kotlin.math.abs
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.State
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.Dp
import kotlin.math.round
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.theme.MaodouFonts
import kotlin.math.sqrt
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.text.PlatformTextStyle
import com.telnovel.tesla.R
import com.telnovel.tesla.ui.theme.MaodouColors
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.delay
import kotlin.math.exp
import kotlin.math.max
import com.telnovel.tesla.model.DashboardNavigationPhase
import java.util.Locale

/**
 * Identifier string for this theme; code that stores or compares it depends on this exact text.
 */
const val MusicDualDialDashboardThemeId: String = "music-dual-dial-dashboard"

/**
 * Data categories this theme declares, matching what musicDualDialPresentation reads: speed,
 * vehicle state (battery, power, RPM, gear), trip distance, navigation and media.
 */
val MusicDualDialDashboardRequirements: Set<ThemeDataRequirement> = setOf(
    ThemeDataRequirement.SPEED,
    ThemeDataRequirement.VEHICLE,
    ThemeDataRequirement.CURRENT_TRIP,
    ThemeDataRequirement.NAVIGATION,
    ThemeDataRequirement.MEDIA,
)

/**
 * Duration of the tween used by both ring animations; every case that does not qualify for it
 * snaps instead.
 */
private const val MusicDualDialTransitionMillis: Int = 200

/**
 * Reference diameter on which gauge strokes, text sizes and offsets are designed; each gauge
 * divides its real width by this to get its own scale factor.
 */
private const val MusicDualDialGaugeDesignDiameter: Float = 260f

/**
 * Layout size of each gauge in design units: 260 + 40 = 300, multiplied by layout.scale. The
 * 260-unit artwork is then stretched to fill it, so at layout.scale 1 the gauge is 300 dp and its
 * internal scale is 300 / 260 ≈ 1.154.
 */
private const val MusicDualDialGaugeSize: Float = MusicDualDialGaugeDesignDiameter + 40f

/**
 * Width of the music panel in design units, multiplied by layout.scale; the junction artwork
 * overlay uses the same box.
 */
private const val MusicDualDialMusicWidth: Float = 164f

/**
 * Side of the square artwork tile in design units, multiplied by the layout scale.
 */
private const val MusicDualDialArtworkSize: Float = 102f

private const val MusicDualDialMilesPerKilometer: Double = 0.6213711922

/**
 * Top colour of the vertical background gradient; MusicDualDialBackgroundBottom is its lower end.
 */
private val MusicDualDialBackgroundTop: Color = Color(0xFF5C4D00)

private val MusicDualDialBackgroundBottom: Color = Color(0xFF2B2D01)

/**
 * Colour of the speed ring, of the RPM ring and of the forward-power sweep.
 */
private val MusicDualDialAccent: Color = Color(0xFFFFD401)

/**
 * Colour of the power ring only while regenerating, which the caller sets only in power mode with
 * negative power.
 */
private val MusicDualDialRegeneration: Color = Color(0xFF0AFFD2)

/**
 * Colour of the unfilled 270° track drawn behind both rings even when no value is available.
 */
private val MusicDualDialTrack: Color = Color.White.copy(alpha = 0.10f)

/**
 * Centre colour of the radial backdrop behind each gauge; it fades to transparent outwards.
 */
private val MusicDualDialGaugeCenter: Color = Color.White.copy(alpha = 0.21f)

/**
 * Tile colour behind the artwork, visible around the fallback music-note icon.
 */
private val MusicDualDialArtworkSurface: Color = Color.White.copy(alpha = 0.11f)

/**
 * Battery text and glyph colour from 10% up to but excluding 20%.
 */
private val MusicDualDialLowBattery: Color = Color(0xFFFFE100)

/**
 * Battery text and glyph colour below 10%.
 */
private val MusicDualDialCriticalBattery: Color = Color(0xFFFF4A4A)

/**
 * Entry composable. It picks the junction artwork and remembers the presentation. It animates the
 * speed ring, smooths power for the power ring and tracks the power direction so direction flips
 * snap. It then draws the gradient background and hands everything to
 * MusicDualDialDashboardThemeContent.
 */
@Composable
fun MusicDualDialDashboardTheme(
    snapshot: ThemeDataSnapshot,
    speedUnit: SpeedUnitPreference,
    modifier: Modifier = Modifier,
    active: Boolean = true,
    previewEnabled: Boolean =
        snapshot.presentationSource == PresentationSource.PREVIEW_DEFAULT,
    previewAppearanceEnabled: Boolean = previewEnabled,
    liveArtwork: ImageBitmap? = null,
    navigationProgress: Double? = snapshot.preferredNavigation.progress,
    laneGuidanceContent: (@Composable BoxScope.() -> Unit)? = null,
) {
    // Junction artwork is requested only when navigationDashboardArtworkVisible allows it;
    // otherwise both names passed to rememberNavigationArtwork are null.
    val artworkVisible = navigationDashboardArtworkVisible(snapshot, active, false)
    val navigationArtwork = rememberNavigationArtwork(
        if (artworkVisible) snapshot.junctionImageAssetName else null,
        if (artworkVisible) snapshot.junctionImageFilePath else null,
        true,
    ).takeIf {
        // Keeps the loaded bitmap only while visible and only if a file path is set or the asset
        // name maps to a guidance resource. When it stays null, the music panel is shown instead
        // of junction artwork.
        artworkVisible && (
            !snapshot.junctionImageFilePath.isNullOrBlank() ||
                navigationGuidanceResource(snapshot.junctionImageAssetName) != null
            )
    }
    // The presentation is rebuilt only when one of these four keys changes, so formatting and
    // conversions do not rerun on every recomposition.
    val presentation = remember(snapshot, speedUnit, previewEnabled, navigationProgress) {
        musicDualDialPresentation(
            snapshot = snapshot,
            speedUnit = speedUnit,
            previewEnabled = previewEnabled,
            navigationProgress = navigationProgress,
        )
    }
    // Motion requires both an active theme and the system animator setting; if either is off, both
    // rings snap to their targets.
    val motionEnabled = active && ValueAnimator.areAnimatorsEnabled()
    val speed = presentation.speed.toFloat()
    // Tweens only toward a positive fraction with speed available, so dropping to zero or losing
    // speed snaps the ring empty at once. Example: 100 km/h gives a target of 100 / 220 ≈ 0.455.
    val speedProgress = animateFloatAsState(
        targetValue = presentation.speedFraction,
        animationSpec = if (motionEnabled && presentation.speedAvailable && presentation.speedFraction > 0f) {
            tween(MusicDualDialTransitionMillis)
        } else {
            snap()
        },
        label = "music-dual-dial-speed-ring",
    )
    // Number shown for power hides magnitudes under 1 kW, so 0.7 and -0.4 both display as 0. It
    // uses the raw reading, not the smoothed one.
    val displayPower = presentation.powerKilowatts?.let { if (abs(it) < 1.0) 0.0 else it }
    // Smoothing applies only in power mode; in RPM mode the target is null, which clears the
    // smoothed value.
    val smoothedPower = rememberMusicDualDialSmoothedPower(
        if (presentation.vehicle.rpmDisplayEnabled) null else presentation.powerKilowatts,
        motionEnabled,
    )
    // RPM mode uses the raw metric; power mode uses the smoothed power with the same 1 kW dead
    // band, so a smoothed -0.6 counts as 0 and not as regeneration.
    val rpmPower = if (presentation.vehicle.rpmDisplayEnabled) {
        presentation.powerKilowatts
    } else {
        smoothedPower?.let { if (abs(it) < 1.0) 0.0 else it }
    }
    // Ring fraction. RPM mode maps through dashboardRPMProgress. Power mode scales against 100 kW
    // when regenerating and 300 kW when driving, clamped to 0..1: 150 kW gives 0.5, -50 kW gives
    // 0.5 and -150 kW gives 1. Null power gives 0.
    val rpmProgressValue = rpmPower
        ?.let { power ->
            if (presentation.vehicle.rpmDisplayEnabled) {
                dashboardRPMProgress(power).toDouble()
            } else {
                (abs(power) / if (power < 0) 100.0 else 300.0).coerceIn(0.0, 1.0)
            }
        }
        ?.toFloat()
        ?: 0f
    // Direction of the last non-null power reading; null until the first reading, which lets that
    // first change animate.
    var previousRegeneration by remember { mutableStateOf<Boolean?>(null) }
    // True only in power mode with negative power after the dead band; the canvas uses it to pick
    // the colour and which half the arc grows into.
    val regenerating = !presentation.vehicle.rpmDisplayEnabled &&
        rpmPower?.let { it < 0 } == true
    // The power ring only sweeps while the power direction stays the same as last time.
    val rpmAnimationTransitionAllowed = previousRegeneration in setOf(null, regenerating)
    // The effect runs after composition, so on the frame where the direction flips the check above
    // still sees the old direction and snaps the ring. A null reading leaves the stored direction
    // unchanged.
    LaunchedEffect(regenerating, rpmPower != null) {
        if (rpmPower != null) {
            previousRegeneration = regenerating
        }
    }
    // Tweens only when motion is on, power is known, the target is positive and the direction did
    // not just flip; otherwise the arc jumps to its target.
    val rpmProgress = animateFloatAsState(
        targetValue = rpmProgressValue,
        animationSpec = if (
            motionEnabled &&
            rpmPower != null &&
            rpmProgressValue > 0f &&
            rpmAnimationTransitionAllowed
        ) {
            tween(MusicDualDialTransitionMillis)
        } else {
            snap()
        },
        label = "music-dual-dial-power-ring",
    )
    // BoxWithConstraints exposes maxWidth and maxHeight, which the content needs to compute the
    // layout scale and the right-hand shade.
    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    colors = listOf(MusicDualDialBackgroundTop, MusicDualDialBackgroundBottom),
                ),
            ),
    ) {
        // The caller passes display power as navigationBarRemainingPercent and the regeneration
        // flag as navigationBarRemainingAvailable; the power gauge uses them for availability and
        // ring colour.
        MusicDualDialDashboardThemeContent(
            previewLayout = previewEnabled,
            previewAppearanceEnabled = previewAppearanceEnabled,
            smartDashDrawLaneFrame = laneGuidanceContent,
            speedValue = speed,
            presentation = presentation,
            speedSecondaryValue = speedProgress,
            mediaArtworkBitmap = liveArtwork,
            navigationIconBitmap = navigationArtwork,
            navigationBarRemainingPercent = displayPower,
            navigationBarRemainingAvailable = regenerating,
            powerValue = rpmProgress,
        )
    }
}

/**
 * Reads safe-drawing insets (zero in preview layout), remembers the layout computed from them,
 * draws a dark shade over the right side and fills the four slots of MusicDualDialLayoutContent.
 */
@Composable
internal fun BoxWithConstraintsScope.MusicDualDialDashboardThemeContent(
    previewLayout: Boolean,
    previewAppearanceEnabled: Boolean,
    smartDashDrawLaneFrame: (@Composable BoxScope.() -> Unit)?,
    speedValue: Float,
    presentation: MusicDualDialDashboardPresentation,
    speedSecondaryValue: State<Float>,
    mediaArtworkBitmap: ImageBitmap?,
    navigationIconBitmap: ImageBitmap?,
    navigationBarRemainingPercent: Double?,
    navigationBarRemainingAvailable: Boolean,
    powerValue: State<Float>,
) {
    val density = LocalDensity.current
    val layoutDirection = LocalLayoutDirection.current
    val safeDrawing = WindowInsets.safeDrawing
    // Insets are converted from pixels to dp values so they share units with maxWidth.value in
    // musicDualDialLayout; preview layout ignores insets entirely.
    val safeLeft = if (previewLayout) 0f else with(density) { safeDrawing.getLeft(this, layoutDirection).toDp().value }
    val safeTop = if (previewLayout) 0f else with(density) { safeDrawing.getTop(this).toDp().value }
    val safeRight = if (previewLayout) 0f else with(density) { safeDrawing.getRight(this, layoutDirection).toDp().value }
    val safeBottom = if (previewLayout) 0f else with(density) { safeDrawing.getBottom(this).toDp().value }
    // When true, the portrait layout budgets a taller design height (1040 instead of 848) and
    // shifts the gauges down to make room for lane guidance.
    val laneVisible = previewAppearanceEnabled || smartDashDrawLaneFrame != null
    // Keyed on every input, so rotation, inset changes or toggling the lane area produce a new
    // layout. The layout's previewAppearanceEnabled receives previewLayout, so the 12% width
    // reduction follows the preview layout flag.
    val layout = remember(
        maxWidth,
        maxHeight,
        safeLeft,
        safeTop,
        safeRight,
        safeBottom,
        previewLayout,
        laneVisible,
    ) {
        musicDualDialLayout(
            width = maxWidth.value,
            height = maxHeight.value,
            safeLeft = safeLeft,
            safeTop = safeTop,
            safeRight = safeRight,
            safeBottom = safeBottom,
            previewAppearanceEnabled = previewLayout,
            laneVisible = laneVisible,
        )
    }

    // Shading over the right part of the screen, fading from transparent to half black.
    Box(
        modifier = Modifier
            .offset(x = maxWidth * 537f / 812f)
            .size(width = maxWidth * 275f / 812f, height = maxHeight)
            .background(
                Brush.horizontalGradient(
                    listOf(Color.Transparent, Color.Black.copy(alpha = 0.5f)),
                ),
            ),
    )

    // MusicDualDialLayoutContent measures its children by index, so the four slots must each emit
    // exactly one root composable in this order: speed, music, power, lane guidance.
    MusicDualDialLayoutContent(
        layout = layout,
        safeTop = safeTop,
        speedGauge = {
            MusicDualDialGauge(
                kind = MusicDualDialGaugeKind.SPEED,
                valueText = speedValue.coerceAtLeast(0f).roundToInt().toString(),
                valueAvailable = presentation.speedAvailable,
                unitText = presentation.speedUnitText,
                ringFraction = speedSecondaryValue.value,
                regenerating = false,
                supplementaryText = presentation.speedSupplementaryText,
                supplementaryProgress = presentation.speedSupplementaryProgress,
                supplementaryBatteryPercent = null,
                supplementaryBatteryColor = Color.White,
                supplementaryIconReserved = true,
                supplementaryIconResource = presentation.speedSupplementarySymbol.resource,
                navigation = null,
                modifier = Modifier.size(Dp(layout.scale * MusicDualDialGaugeSize)),
            )
        },
        music = {
            Box(
                modifier = Modifier.width(Dp(MusicDualDialMusicWidth * layout.scale)),
            ) {
                // With junction artwork present, the panel becomes invisible and its semantics are
                // cleared but it stays measured, so the box keeps its size and the overlay covers
                // the same area.
                MusicDualDialNowPlaying(
                    title = presentation.mediaTitle,
                    artist = presentation.mediaArtist,
                    scale = layout.scale,
                    previewEnabled = previewAppearanceEnabled,
                    liveArtwork = mediaArtworkBitmap,
                    modifier = Modifier
                        .width(Dp(MusicDualDialMusicWidth * layout.scale))
                        .alpha(if (navigationIconBitmap == null) 1f else 0f)
                        .then(
                            if (navigationIconBitmap == null) {
                                Modifier
                            } else {
                                Modifier.clearAndSetSemantics { }
                            },
                        ),
                )
                // matchParentSize makes the junction artwork take the size already measured for
                // the panel, so the artwork adds no width or height of its own.
                navigationIconBitmap?.let { icon ->
                    NavigationJunctionArtwork(
                        bitmap = icon,
                        cornerRadius = Dp(12f * layout.scale),
                        modifier = Modifier.matchParentSize(),
                    )
                }
            }
        },
        powerGauge = {
            MusicDualDialGauge(
                kind = MusicDualDialGaugeKind.POWER_NAVIGATION,
                valueText = navigationBarRemainingPercent?.let {
                    round(kotlin.math.abs(it)).toInt().toString()
                } ?: "0",
                valueAvailable = navigationBarRemainingPercent != null,
                unitText = "kW",
                ringFraction = powerValue.value,
                regenerating = navigationBarRemainingAvailable,
                supplementaryText = presentation.batteryPercent?.let { "${round(it).toInt()}%" }.orEmpty(),
                supplementaryProgress = presentation.batteryPercent?.let { presentation.batteryProgress },
                supplementaryBatteryPercent = presentation.batteryPercent,
                supplementaryBatteryColor = presentation.batteryColor,
                supplementaryIconReserved = presentation.batteryPercent != null,
                supplementaryIconResource = null,
                navigation = presentation.navigation,
                modifier = Modifier.size(Dp(layout.scale * MusicDualDialGaugeSize)),
                vehicle = presentation.vehicle,
            )
        },
        laneGuidance = {
            MusicDualDialThemeContent(
                content = smartDashDrawLaneFrame,
                showPreview = previewAppearanceEnabled,
                layout = layout,
            )
        },
        modifier = Modifier.fillMaxSize(),
    )
}

// Themed content slot: custom content fills the box, otherwise an optional lane-guidance preview.
@Composable
private fun MusicDualDialThemeContent(
    content: @Composable (BoxScope.() -> Unit)?,
    showPreview: Boolean,
    layout: MusicDualDialLayout,
) {
    // Supplied content takes priority and fills the lane box; the preview arrows appear only when
    // no content is given and the preview flag is set.
    if (content != null) {
        Box(modifier = Modifier.fillMaxSize()) {
            content()
        }
    } else if (showPreview) {
        // Arrow sizes follow laneContentScale, derived from the lane viewport height in
        // musicDualDialLayout.
        MusicDualDialPreviewLaneGuidance(layout.laneContentScale)
    }
}

/**
 * Draws one circular gauge: it clips to a circle and sets an accessibility description per kind.
 * It draws the rings, then the centre content, then the bottom row at 217 design units from the
 * top. That row is either the supplementary icon and text or, for a power gauge without battery
 * display, a brand badge.
 */
@Composable
private fun MusicDualDialGauge(
    kind: MusicDualDialGaugeKind,
    valueText: String,
    valueAvailable: Boolean,
    unitText: String,
    ringFraction: Float,
    regenerating: Boolean,
    supplementaryText: String,
    supplementaryProgress: Float?,
    supplementaryBatteryPercent: Double?,
    supplementaryBatteryColor: Color,
    supplementaryIconReserved: Boolean,
    supplementaryIconResource: Int?,
    navigation: MusicDualDialNavigationPresentation?,
    modifier: Modifier,
    vehicle: DashboardVehiclePresentation = DashboardVehiclePresentation(),
) {
    BoxWithConstraints(
        modifier = modifier
            .clip(CircleShape)
            .semantics(mergeDescendants = false) {
                // The speed description includes value and unit only when speed is available. The
                // power gauge uses the navigation accessibility text, or empty when navigation is
                // null.
                contentDescription = when (kind) {
                    MusicDualDialGaugeKind.SPEED -> if (valueAvailable) {
                        "速度 $valueText $unitText"
                    } else {
                        "速度 暂无数据"
                    }

                    MusicDualDialGaugeKind.POWER_NAVIGATION -> navigation?.accessibilityText.orEmpty()
                }
            },
    ) {
        // Layout is designed for a 260dp-wide gauge and scaled to the actual width.
        val gaugeScale = maxWidth.value / MusicDualDialGaugeDesignDiameter
        // valueAvailable becomes active, so with no value only the backdrop, track and battery arc
        // are drawn and the progress arc is skipped.
        MusicDualDialGaugeCanvas(
            active = valueAvailable,
            animationProgress = ringFraction,
            kind = kind,
            dashboardDisplay = vehicle,
            regenerationActive = regenerating,
            batteryMinimumRatio = supplementaryProgress,
            modifier = Modifier.fillMaxSize(),
        )

        // Only the speed gauge shows the numeric value; the power gauge centre shows navigation,
        // gear or brand content, and nothing when navigation is null.
        if (kind == MusicDualDialGaugeKind.SPEED) {
            MusicDualDialValue(valueText, unitText, gaugeScale, speedReadout = true)
        } else {
            navigation?.let {
                MusicDualDialNavigationCenter(it, gaugeScale, vehicle)
            }
        }

        // The speed gauge always takes the supplementary branch; the power gauge swaps its battery
        // row for a 75 × 25 unit brand badge when battery display is disabled.
        if (kind == MusicDualDialGaugeKind.POWER_NAVIGATION && !vehicle.batteryDisplayEnabled) {
            DashboardBrandSport(
                vehicle = vehicle,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .offset(y = (217f * gaugeScale).dp)
                    .size(
                        width = (75f * gaugeScale).dp,
                        height = (gaugeScale * 25f).dp,
                    ),
            )
        } else {
            // The row is 260 design units wide, which equals the full gauge width since gaugeScale
            // is width / 260, so centring inside it centres on the gauge.
            MusicDualDialSupplementary(
                text = supplementaryText,
                gaugeScale = gaugeScale,
                batteryPercent = supplementaryBatteryPercent,
                batteryColor = supplementaryBatteryColor,
                reserveIcon = supplementaryIconReserved,
                iconResource = supplementaryIconResource,
                powerGauge = kind == MusicDualDialGaugeKind.POWER_NAVIGATION,
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .offset(y = (gaugeScale * 217f).dp)
                    .size(
                        width = (gaugeScale * MusicDualDialGaugeDesignDiameter).dp,
                        height = (25f * gaugeScale).dp,
                    ),
            )
        }

    }
}

/**
 * Draws a 270° track opening at the bottom (135° clockwise to 45°, with 0° at three o'clock). It
 * adds a progress arc over it and a short 70° battery arc inside the bottom gap, from 125° back to
 * 55°. All sizes scale from the 260-unit design width.
 */
@Composable
internal fun MusicDualDialGaugeCanvas(
    active: Boolean,
    animationProgress: Float,
    kind: MusicDualDialGaugeKind,
    dashboardDisplay: DashboardVehiclePresentation,
    regenerationActive: Boolean,
    batteryMinimumRatio: Float?,
    modifier: Modifier = Modifier,
) {
    Canvas(modifier = modifier) {
        // Gauge artwork is laid out on a 260-unit wide reference.
        val scale = size.width / MusicDualDialGaugeDesignDiameter

        // Subtle radial backdrop behind the gauge.
        drawCircle(
            brush = Brush.radialGradient(
                colors = listOf(MusicDualDialGaugeCenter, Color.Transparent),
                center = center,
                radius = size.width * sqrt(0.5f),
            ),
            radius = size.width * 0.5f,
            center = center,
        )

        // Example at width 260 (scale 1): stroke 13.61 and radius 130 - 6.81 - 1 = 122.19, so the
        // stroke's outer edge sits one design unit inside the canvas edge.
        val strokeWidth = scale * 13.6106f
        val radius = size.width * 0.5f - strokeWidth * 0.5f - scale
        // Square bounds centred on the canvas, so the arc stays circular even if the canvas is not
        // square.
        val topLeft = Offset(size.width * 0.5f - radius, size.height * 0.5f - radius)
        val arcSize = Size(radius * 2f, radius * 2f)
        val stroke = Stroke(width = strokeWidth, cap = StrokeCap.Round)

        // The track is drawn unconditionally so the gauge outline stays visible with no data.
        drawArc(
            color = MusicDualDialTrack,
            startAngle = 135f,
            sweepAngle = 270f,
            useCenter = false,
            topLeft = topLeft,
            size = arcSize,
            style = stroke,
        )

        // The fraction is clamped, so an overshooting animation never draws past the track ends.
        if (active && animationProgress > 0f) {
            val progress = animationProgress.coerceIn(0f, 1f)
            // Without RPM, the power gauge grows from its middle: down for
            // regeneration, up for power.
            val displacement = kind == MusicDualDialGaugeKind.POWER_NAVIGATION &&
                !dashboardDisplay.rpmDisplayEnabled
            // Power-mode arcs start at the top (fraction 0.5, angle 270°). A forward 0.4 gives
            // start 0.5, end 0.7, a 54° clockwise sweep. Regenerating 0.4 gives start 0.3 (216°),
            // ending at the top. Speed and RPM start at 0 (135°) and sweep 0.4 × 270 = 108°.
            val start = if (displacement) {
                if (regenerationActive) 0.5f - progress * 0.5f
                else 0.5f
            } else {
                0f
            }
            val end = if (displacement) {
                if (regenerationActive) 0.5f else 0.5f + progress * 0.5f
            } else {
                progress
            }
            // The sweep is end minus start, which stays non-negative in every branch above.
            drawArc(
                color = if (regenerationActive) MusicDualDialRegeneration else MusicDualDialAccent,
                startAngle = 135f + start * 270f,
                sweepAngle = (end - start) * 270f,
                useCenter = false,
                topLeft = topLeft,
                size = arcSize,
                style = stroke,
            )
        }

        // The battery arc sits 5 design units in from the edge with a 6-unit stroke, inside the
        // bottom gap that the track leaves empty.
        val batteryStroke = scale * 6f
        val batteryRadius = size.width * 0.5f - scale * 5f
        val batteryTopLeft = Offset(
            size.width * 0.5f - batteryRadius,
            size.height * 0.5f - batteryRadius,
        )
        val batterySize = Size(batteryRadius * 2f, batteryRadius * 2f)
        val batteryStrokeStyle = Stroke(width = batteryStroke, cap = StrokeCap.Round)

        // The faint background arc is drawn on the speed gauge always and on the power gauge only
        // with battery display enabled.
        if (kind == MusicDualDialGaugeKind.SPEED || dashboardDisplay.batteryDisplayEnabled) {
            drawArc(
                color = Color.White.copy(alpha = 0.2f),
                startAngle = 125f,
                sweepAngle = -70f,
                useCenter = false,
                topLeft = batteryTopLeft,
                size = batterySize,
                style = batteryStrokeStyle,
            )
        }
        // The fill needs a finite positive ratio. It sweeps counter-clockwise from 125°: 0.5 gives
        // -35°, ending at 90°, straight down. On the speed gauge this ratio is route progress, on
        // the power gauge battery level.
        if ((kind == MusicDualDialGaugeKind.SPEED || dashboardDisplay.batteryDisplayEnabled) &&
            batteryMinimumRatio != null && batteryMinimumRatio.isFinite() &&
            batteryMinimumRatio > 0f
        ) {
            drawArc(
                color = Color.White,
                startAngle = 125f,
                sweepAngle = -70f * batteryMinimumRatio.coerceIn(0f, 1f),
                useCenter = false,
                topLeft = batteryTopLeft,
                size = batterySize,
                style = batteryStrokeStyle,
            )
        }
    }
}

/**
 * Draws a large centred value nudged up 2 design units, and a dimmer unit label 66 units below
 * centre. Both are limited to 202.8 units wide on one line, so over-long values are clipped, not
 * wrapped.
 */
@Composable
private fun BoxScope.MusicDualDialValue(
    value: String,
    unit: String,
    gaugeScale: Float,
    valueAlpha: Float = 1f,
    speedReadout: Boolean = false,
) {
    // Shared width of value and unit; the navigation label below reuses the same 202.8-unit width
    // so all centre texts line up.
    val textWidth = 202.79999f * gaugeScale
    // The tnum font feature asks for tabular digits, so changing numbers keep a steady width
    // instead of shifting left and right.
    MaodouText(
        text = value,
        modifier = Modifier
            .align(Alignment.Center)
            .offset(y = (-2f * gaugeScale).dp)
            .width(textWidth.dp),
        color = Color.White.copy(alpha = valueAlpha),
        fontSize = (93.131f * gaugeScale).sp,
        fontWeight = FontWeight.Bold,
        fontFamily = if (speedReadout) dashboardSpeedFont else MaodouFonts.numeric,
        textAlign = TextAlign.Center,
        overflow = TextOverflow.Clip,
        maxLines = 1,
        style = TextStyle(fontFamily = MaodouFonts.text, fontFeatureSettings = "tnum"),
    )
    // The unit label is smaller and at 0.7 alpha so it reads as secondary to the value above it.
    MaodouText(
        text = unit,
        modifier = Modifier
            .align(Alignment.Center)
            .offset(y = (66f * gaugeScale).dp)
            .width(textWidth.dp),
        color = Color.White.copy(alpha = 0.7f),
        fontSize = (20f * gaugeScale).sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center,
        maxLines = 1,
    )
}

/**
 * Fills the power gauge centre. A GEAR symbol shows the brand logo when gear display is off, or
 * else the gear letter with a caption. Other symbols show an 80-unit icon above the navigation
 * text.
 */
@Composable
private fun BoxScope.MusicDualDialNavigationCenter(
    navigation: MusicDualDialNavigationPresentation,
    gaugeScale: Float,
    vehicle: DashboardVehiclePresentation,
) {
    if (navigation.symbol == MusicDualDialNavigationSymbol.GEAR) {
        if (!vehicle.gearDisplayEnabled) {
            // Without a gear readout, the brand logo fills the centre.
            DashboardBrandLogo(
                vehicle,
                modifier = Modifier
                    .align(Alignment.Center)
                    .offset(y = (-3f * gaugeScale).dp)
                    .size((67.05f * gaugeScale).dp),
            )
            return
        }

        // checkNotNull throws if a GEAR presentation has no gearText;
        // musicDualDialNavigationPresentation always sets it, with "P" as fallback. An unknown
        // gear is drawn at half alpha.
        MusicDualDialValue(
            value = checkNotNull(navigation.gearText),
            unit = navigation.text,
            gaugeScale = gaugeScale,
            valueAlpha = if (navigation.gearKnown) 1f else 0.5f,
        )
        return
    }

    val navigationModifier = Modifier
        .size((80f * gaugeScale).dp)
        .align(Alignment.Center)
        .offset(y = (-3f * gaugeScale).dp)
    // A painter built from the manoeuvre artwork takes priority; the bundled icon resource is used
    // only when it is null.
    val dynamicManeuver = rememberNavigationManeuverPainter(navigation.artwork)
    when {
        dynamicManeuver != null -> Image(
            painter = dynamicManeuver,
            contentDescription = null,
            modifier = navigationModifier,
            contentScale = ContentScale.Fit,
            colorFilter = ColorFilter.tint(Color.White),
        )
        // Vector resources can be scaled directly through painterResource and tinted white.
        navigation.iconResource != null &&
            navigation.iconResource.dashboardUsesVectorIcon() -> Image(
            painter = painterResource(navigation.iconResource),
            contentDescription = null,
            modifier = navigationModifier,
            contentScale = ContentScale.Fit,
            colorFilter = ColorFilter.tint(Color.White),
        )
        // Raster icons are cropped to their opaque pixels first, so transparent padding in the
        // bitmap does not shrink the visible glyph inside the 80-unit box.
        navigation.iconResource != null -> {
            // Non-vector icons are drawn through the trimmed image path.
            MusicDualDialTrimmedNavigationImage(
                navigation.iconResource,
                navigationModifier,
            )
        }
        else -> Spacer(navigationModifier)
    }
    // The caption ellipsizes, because navigation text such as distances or prompts can be longer
    // than the 202.8-unit width.
    MaodouText(
        text = navigation.text,
        modifier = Modifier
            .align(Alignment.Center)
            .offset(y = (66f * gaugeScale).dp)
            .width((202.79999f * gaugeScale).dp),
        color = Color.White.copy(alpha = 0.7f),
        fontSize = (20f * gaugeScale).sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
    )
}

/**
 * Lays out an optional icon and a text as one group centred in the row. The speed gauge uses a
 * 17-unit square symbol. The power gauge uses a wider battery glyph and a larger gap.
 */
@Composable
private fun MusicDualDialSupplementary(
    text: String,
    gaugeScale: Float,
    batteryPercent: Double?,
    batteryColor: Color,
    reserveIcon: Boolean,
    iconResource: Int?,
    powerGauge: Boolean,
    modifier: Modifier
) {
    // Icon box is 24 × 20 design units for the battery glyph and 17 × 17 for the speed symbol.
    val iconWidth = (if (powerGauge) 24f else 17f) * gaugeScale
    val iconHeight = (if (powerGauge) 20f else 17f) * gaugeScale
    // Centers the optional icon and the text as one horizontal group.
    val measurePolicy = remember(text, reserveIcon, powerGauge, gaugeScale) {
        MeasurePolicy { measurables, constraints ->
            val relaxedConstraints = constraints.copy(minWidth = 0, minHeight = 0)
            // When reserveIcon is set, the content below emits exactly one icon child (glyph,
            // image or spacer) before the text, so the text is index 1; otherwise it is index 0.
            val iconMeasurable = if (reserveIcon) measurables[0] else null
            val valueMeasurable = measurables[if (reserveIcon) 1 else 0]
            val iconPlaceable = iconMeasurable?.measure(relaxedConstraints)
            val valuePlaceable = valueMeasurable.measure(relaxedConstraints)
            // The gap applies only when both icon and text exist. Example: power gauge at
            // gaugeScale 1.154 and density 2 gives 6 × 1.154 × 2 = 13.8, rounded to 14 px.
            val spacing = if (iconPlaceable != null && text.isNotEmpty()) {
                ((if (powerGauge) 6f else 4f) * gaugeScale * density).roundToInt()
            } else {
                0
            }
            val contentWidth = (iconPlaceable?.width ?: 0) + spacing + valuePlaceable.width
            // Example: icon 48 + gap 14 + text 100 = 162 px in a 520 px row gives startX 179.
            // Content wider than the row starts at 0 instead of a negative x.
            val startX = ((constraints.maxWidth - contentWidth) / 2).coerceAtLeast(0)
            // The row takes the full incoming maximum size, and each child is centred vertically
            // within it.
            layout(constraints.maxWidth, constraints.maxHeight) {
                iconPlaceable?.place(startX, (constraints.maxHeight - iconPlaceable.height) / 2)
                val valueX = startX + (iconPlaceable?.width ?: 0) + spacing
                valuePlaceable.place(valueX, (constraints.maxHeight - valuePlaceable.height) / 2)
            }
        }
    }
    Layout(
        modifier = modifier,
        measurePolicy = measurePolicy,
        content = {
            if (reserveIcon) {
                // Icon precedence: battery glyph when a percent is known, else the tinted resource
                // image, else a spacer of the same size so the text keeps its position.
                batteryPercent?.let { percent ->
                    MusicDualDialBatteryIcon(
                        progress = (percent / 100.0).coerceIn(0.0, 1.0).toFloat(),
                        color = batteryColor,
                        modifier = Modifier.size(iconWidth.dp, iconHeight.dp)
                    )
                } ?: iconResource?.let { resource ->
                    Image(
                        painter = painterResource(resource),
                        contentDescription = null,
                        contentScale = ContentScale.Fit,
                        colorFilter = ColorFilter.tint(Color.White),
                        modifier = Modifier.size(iconWidth.dp, iconHeight.dp)
                    )
                } ?: Spacer(Modifier.size(iconWidth.dp, iconHeight.dp))
            }
            MaodouText(
                text = text,
                color = if (batteryPercent == null) Color.White else batteryColor,
                fontSize = (18f * gaugeScale).sp,
                fontWeight = FontWeight.Medium,
                fontFamily = MaodouFonts.numeric,
                textAlign = TextAlign.Center,
                maxLines = 1,
                style = MaodouFonts.numericStyle
            )
        }
    )
}

/**
 * Draws a battery glyph designed in a 19.82 × 9.23 unit box, scaled uniformly and centred. It has
 * an outlined body, a terminal nub and a fill proportional to progress.
 */
@Composable
private fun MusicDualDialBatteryIcon(
    progress: Float,
    color: Color,
    modifier: Modifier
) {
    Canvas(modifier = modifier) {
        // Example with a 24 × 20 box: scales 1.211 and 2.167, so 1.211 is used. The glyph is then
        // 24 × 11.18 and is offset (20 - 11.18) / 2 ≈ 4.41 down.
        val scale = minOf(size.width / MUSIC_DUAL_BATTERY_WIDTH, size.height / MUSIC_DUAL_BATTERY_HEIGHT)
        val origin = Offset(
            (size.width - MUSIC_DUAL_BATTERY_WIDTH * scale) * 0.5f,
            (size.height - MUSIC_DUAL_BATTERY_HEIGHT * scale) * 0.5f
        )
        fun value(input: Float) = input * scale
        // Outlined body; its stroke straddles the path, so it is inset by half a stroke to stay
        // inside the design box.
        drawRoundRect(
            color = color,
            topLeft = origin + Offset(value(0.346154f), value(0.346154f)),
            size = Size(value(16.8462f), value(8.53846f)),
            cornerRadius = CornerRadius(value(1.5f)),
            style = Stroke(width = value(0.692308f))
        )
        // Solid terminal nub to the right of the body.
        drawRoundRect(
            color = color,
            topLeft = origin + Offset(value(18.8969f), value(2.76897f)),
            size = Size(value(0.9231f), value(3.23077f)),
            cornerRadius = CornerRadius(value(0.46155f))
        )
        // Full charge fills 14.7692 units, so 45% gives 6.646. Zero fill skips the rectangle. The
        // corner radius is capped at half the fill width so narrow fills stay valid.
        val fillWidth = 14.7692f * progress.coerceIn(0f, 1f)
        if (fillWidth > 0f) {
            drawRoundRect(
                color = color,
                topLeft = origin + Offset(value(1.3847f), value(1.38449f)),
                size = Size(value(fillWidth), value(6.46154f)),
                cornerRadius = CornerRadius(value(minOf(0.708f, fillWidth * 0.5f)))
            )
        }
    }
}

/**
 * Design width of the glyph including the nub; together with the height below it sets the aspect
 * ratio kept by scaling.
 */
private const val MUSIC_DUAL_BATTERY_WIDTH = 19.82f

private const val MUSIC_DUAL_BATTERY_HEIGHT = 9.23077f

/**
 * Column of a square artwork tile, then title and artist lines, all sized from the layout scale
 * and capped to the panel width.
 */
@Composable
private fun MusicDualDialNowPlaying(
    title: String,
    artist: String,
    scale: Float,
    previewEnabled: Boolean,
    liveArtwork: ImageBitmap?,
    modifier: Modifier
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            modifier = Modifier
                .size((MusicDualDialArtworkSize * scale).dp)
                .clip(RoundedCornerShape((12f * scale).dp))
                .background(MusicDualDialArtworkSurface)
                .semantics {
                    // The tile description uses the plain label when any artwork is shown and the
                    // no-data variant when only the placeholder note appears.
                    contentDescription = if (previewEnabled || liveArtwork != null) {
                        "专辑封面"
                    } else {
                        "专辑封面 暂无数据"
                    }
                },
            contentAlignment = Alignment.TopStart
        ) {
            // Artwork precedence: live bitmap cropped to fill, then the preview drawable, then a
            // tinted music-note icon centred at 42.84 units.
            if (liveArtwork != null) {
                Image(
                    bitmap = liveArtwork,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            } else if (previewEnabled) {
                Image(
                    painter = painterResource(R.drawable.music_dual_dial_preview_artwork),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            } else {
                Image(
                    painter = painterResource(R.drawable.dashboard_music_note_vector),
                    contentDescription = null,
                    modifier = Modifier
                        .align(Alignment.Center)
                        .size((42.84f * scale).dp),
                    contentScale = ContentScale.Fit,
                    colorFilter = ColorFilter.tint(MaodouColors.mapOverlaySecondaryText)
                )
            }
        }

        // 20-unit gap between tile and title; includeFontPadding is off on both texts so this
        // spacing is not padded further by the font.
        Spacer(modifier = Modifier.height((20f * scale).dp))
        MaodouText(
            text = title,
            modifier = Modifier.width((MusicDualDialMusicWidth * scale).dp),
            color = Color.White,
            fontSize = (20f * scale).sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = TextStyle(
                fontFamily = MaodouFonts.text,
                platformStyle = PlatformTextStyle(includeFontPadding = false)
            )
        )
        Spacer(modifier = Modifier.height((7f * scale).dp))
        // The artist line is smaller and at 0.6 alpha; an empty artist still occupies one line of
        // height.
        MaodouText(
            text = artist,
            modifier = Modifier.width((MusicDualDialMusicWidth * scale).dp),
            color = Color.White.copy(alpha = 0.60f),
            fontSize = (16f * scale).sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = TextStyle(
                fontFamily = MaodouFonts.text,
                platformStyle = PlatformTextStyle(includeFontPadding = false)
            )
        )
    }
}

// Preview of lane guidance: a dimmed U-turn arrow followed by three straight arrows, laid out in a centred row.
@Composable
private fun MusicDualDialPreviewLaneGuidance(contentScale: Float) {
    // The four children all get the same square constraint and are placed in equal-width columns;
    // the first, dimmed child marks one lane apart from the three bright ones.
    Layout(
        content = {
            Image(
                painter = painterResource(R.drawable.navigation_maneuver_u_turn),
                contentDescription = null,
                contentScale = ContentScale.Fit,
                colorFilter = ColorFilter.tint(Color.White.copy(alpha = 0.5f)),
            )
            repeat(3) {
                Image(
                    painter = painterResource(R.drawable.navigation_maneuver_straight),
                    contentDescription = null,
                    contentScale = ContentScale.Fit,
                    colorFilter = ColorFilter.tint(Color.White),
                )
            }
        },
        modifier = Modifier.fillMaxSize(),
        measurePolicy = remember(contentScale) {
            MeasurePolicy { measurables, constraints ->
                val horizontalPadding = (18f * contentScale * density).roundToInt()
                val availableWidth = (constraints.maxWidth - horizontalPadding * 2).coerceAtLeast(0)
                val availableHeight = (constraints.maxHeight - horizontalPadding * 2).coerceAtLeast(0)
                // Each lane column is at most 52 units and at most a quarter of the free width, so
                // four arrows always fit side by side.
                val laneColumnWidth = (52f * contentScale * density).roundToInt().coerceAtLeast(1)
                val directionWidth = minOf(
                    laneColumnWidth,
                    (availableWidth / 4).coerceAtLeast(1),
                )
                // Example at contentScale 1 and density 2 with 528 px free width: the column is
                // 104 px. The arrow is then min(83, 84, free height) px, never below 1.
                val directionSize = minOf(
                    (directionWidth * 0.8f).roundToInt(),
                    (42f * contentScale * density).roundToInt(),
                    availableHeight,
                ).coerceAtLeast(1)
                val placeables = measurables.map { measurable ->
                    measurable.measure(Constraints.fixed(directionSize, directionSize))
                }
                // Example: 4 × 104 = 416 px in a 600 px box puts the row at 92 px and centres each
                // arrow in its column. A row wider than the box gets a negative left edge.
                val totalWidth = placeables.size * directionWidth
                val left = (constraints.maxWidth - totalWidth) / 2
                layout(constraints.maxWidth, constraints.maxHeight) {
                    placeables.forEachIndexed { index, placeable ->
                        val x = left + index * directionWidth + (directionWidth - placeable.width) / 2
                        placeable.place(x, (constraints.maxHeight - placeable.height) / 2)
                    }
                }
            }
        },
    )
}

/**
 * Draws only the opaque part of a raster resource, scaled to fit the box while keeping aspect
 * ratio, centred and tinted white.
 */
@Composable
private fun MusicDualDialTrimmedNavigationImage(
    resource: Int,
    modifier: Modifier,
) {
    val imageBitmap = ImageBitmap.imageResource(id = resource)
    // The bounds scan reads every pixel, so it is remembered per bitmap instead of rerun on each
    // draw.
    val contentBounds = remember(imageBitmap) {
        musicDualDialOpaqueBounds(imageBitmap)
    }

    Canvas(modifier = modifier) {
        // A fully transparent image draws nothing rather than failing on zero-size bounds.
        if (contentBounds == null) {
            return@Canvas
        }
        val sourceWidth = contentBounds.second.x - contentBounds.first.x
        val sourceHeight = contentBounds.second.y - contentBounds.first.y
        if (sourceWidth <= 0 || sourceHeight <= 0) {
            return@Canvas
        }

        // Example: opaque bounds 40 × 20 in an 80 × 80 canvas give scale min(2, 4) = 2. The draw
        // size is then 80 × 40 at offset (0, 20).
        val scale = minOf(size.width / sourceWidth, size.height / sourceHeight)
        val drawWidth = (sourceWidth * scale).roundToInt().coerceAtLeast(1)
        val drawHeight = (sourceHeight * scale).roundToInt().coerceAtLeast(1)
        drawImage(
            image = imageBitmap,
            srcOffset = contentBounds.first,
            srcSize = IntSize(width = sourceWidth, height = sourceHeight),
            dstOffset = IntOffset(
                x = ((size.width - drawWidth) * 0.5f).roundToInt(),
                y = ((size.height - drawHeight) * 0.5f).roundToInt(),
            ),
            dstSize = IntSize(width = drawWidth, height = drawHeight),
            colorFilter = ColorFilter.tint(Color.White),
        )
    }
}

// Bounds of the non-transparent pixels (end exclusive), or null when the image is fully transparent.
private fun musicDualDialOpaqueBounds(imageBitmap: ImageBitmap): Pair<IntOffset, IntOffset>? {
    // Copies the bitmap's pixels once, so the double loop reads from memory instead of querying
    // the bitmap per pixel.
    val pixels = imageBitmap.toPixelMap()
    // Minimums start past the image and maximums at -1, so any pixel with alpha above zero updates
    // both; with none, the check below returns null.
    var minX = imageBitmap.width
    var minY = imageBitmap.height
    var maxX = -1
    var maxY = -1
    for (y in 0 until imageBitmap.height) {
        for (x in 0 until imageBitmap.width) {
            if (pixels[x, y].alpha > 0f) {
                minX = minOf(minX, x)
                minY = minOf(minY, y)
                maxX = maxOf(maxX, x)
                maxY = maxOf(maxY, y)
            }
        }
    }
    if (maxX < minX || maxY < minY) {
        return null
    }
    // Ends are made exclusive: a single opaque pixel at (3, 5) yields (3, 5) to (4, 6), a 1 × 1
    // region.
    return IntOffset(minX, minY) to IntOffset(maxX + 1, maxY + 1)
}

/**
 * Measures the four slots at their own sizes and places speed, music and power around a shifted
 * vertical centre. The lane box goes above the music panel.
 */
@Composable
private fun MusicDualDialLayoutContent(
    layout: MusicDualDialLayout,
    safeTop: Float,
    speedGauge: @Composable () -> Unit,
    music: @Composable () -> Unit,
    powerGauge: @Composable () -> Unit,
    laneGuidance: @Composable () -> Unit,
    modifier: Modifier,
) {
    val measurePolicy = remember(layout, safeTop) {
        MeasurePolicy { measurables, constraints ->
            val childConstraints = constraints.copy(minWidth = 0, minHeight = 0)
            val speed = measurables[0].measure(childConstraints)
            val media = measurables[1].measure(childConstraints)
            val power = measurables[2].measure(childConstraints)
            val guide = measurables[3].measure(childConstraints)
            // Vertical centre in pixels: half the height plus the layout's offset converted from
            // dp, so a positive offset moves all three items down.
            val centerY = constraints.maxHeight / 2 +
                (layout.centerYOffset * density).roundToInt()
            val spacing = (layout.horizontalSpacing * density).roundToInt()
            val verticalSpacing = (layout.verticalSpacing * density).roundToInt()
            val safeTopPixels = (safeTop * density).roundToInt()

            layout(constraints.maxWidth, constraints.maxHeight) {
                val speedX: Int
                val speedY: Int
                val mediaX: Int
                val mediaY: Int
                val powerX: Int
                val powerY: Int

                // Landscape row. Example: two 600 px gauges, a 328 px panel and 28 px gaps give a
                // 1584 px row centred horizontally, with each item centred vertically on centerY.
                if (layout.landscape) {
                    val rowWidth = speed.width + spacing + media.width + spacing + power.width
                    speedX = (constraints.maxWidth - rowWidth) / 2
                    speedY = centerY - speed.height / 2
                    mediaX = speedX + speed.width + spacing
                    mediaY = centerY - media.height / 2
                    powerX = mediaX + media.width + spacing
                    powerY = centerY - power.height / 2
                } else {
                    // Portrait column: total height of the three items plus two gaps, centred on
                    // centerY, with each item centred horizontally.
                    val column = speed.height + verticalSpacing + media.height +
                        verticalSpacing + power.height
                    speedX = (constraints.maxWidth - speed.width) / 2
                    speedY = centerY - column / 2
                    mediaX = (constraints.maxWidth - media.width) / 2
                    mediaY = speedY + speed.height + verticalSpacing
                    powerX = (constraints.maxWidth - power.width) / 2
                    powerY = mediaY + media.height + verticalSpacing
                }

                speed.place(speedX, speedY)
                media.place(mediaX, mediaY)
                power.place(powerX, powerY)

                // The lane guidance is centred horizontally on the music panel and vertically
                // between the upper limit and the top of the music panel.
                val topLimit = if (layout.landscape) safeTopPixels else speedY + speed.height
                val bottomLimit = mediaY
                val guideCenterY = (topLimit + bottomLimit) / 2
                guide.place(
                    x = mediaX + media.width / 2 - guide.width / 2,
                    y = guideCenterY - guide.height / 2,
                )
            }
        }
    }

    // Each slot emits one child in the order the measure policy indexes. The lane slot is wrapped
    // in a fixed laneWidth × laneHeight box so its size comes from the layout, not its content.
    Layout(
        content = {
            speedGauge()
            music()
            powerGauge()
            Box(
                modifier = Modifier.size(layout.laneWidth.dp, layout.laneHeight.dp),
                contentAlignment = Alignment.Center,
            ) {
                laneGuidance()
            }
        },
        modifier = modifier,
        measurePolicy = measurePolicy,
    )
}

/**
 * Picks a uniform scale from fixed design sizes. Landscape fits 812 units of full width, 792 of
 * safe width and 336 of safe height. Portrait fits 320 wide and 848 tall, or 1040 with lane
 * guidance. Spacings and the lane viewport are derived from that scale.
 */
internal fun musicDualDialLayout(
    width: Float,
    height: Float,
    safeLeft: Float = 0f,
    safeTop: Float = 0f,
    safeRight: Float = 0f,
    safeBottom: Float = 0f,
    previewAppearanceEnabled: Boolean,
    laneVisible: Boolean,
): MusicDualDialLayout {
    // A square window counts as portrait.
    val isLandscape = width > height
    // Insets wider than the window leave zero width, never a negative one.
    val horizontalSafeAreaWidth = (width - safeLeft - safeRight).coerceAtLeast(0f)
    // The preview appearance gives up 12% of the full width.
    val safeAreaWidth = if (previewAppearanceEnabled) {
        (horizontalSafeAreaWidth - 0.12f * width).coerceAtLeast(0f)
    } else {
        horizontalSafeAreaWidth
    }
    val safeAreaHeight = (height - safeTop - safeBottom).coerceAtLeast(0f)
    // Example: landscape 1000 × 400 dp without insets gives min(1.2315, 1.2626, 1.1905) = 1.1905.
    // The 0.01 floor keeps sizes positive when the safe area is zero.
    val scale = if (isLandscape) {
        minOf(width / 812f, safeAreaWidth / 792f, safeAreaHeight / 336f)
    } else {
        minOf(safeAreaWidth / 320f, safeAreaHeight / if (laneVisible) 1040f else 848f)
    }.coerceAtLeast(0.01f)
    // The lane viewport uses the horizontal safe width before the preview reduction: 36% of it in
    // landscape, 70% in portrait; its height is 18% or 11% of the safe height.
    val infoViewportWidth = horizontalSafeAreaWidth * if (isLandscape) 0.36f else 0.70f
    val infoViewportHeight = safeAreaHeight * if (isLandscape) 0.18f else 0.11f
    // With lanes the offset is (114 - 18) / 2 = 48 units, moving the content down; without lanes
    // it is 0. laneContentScale caps at 1.2, e.g. a 72 dp viewport gives 72 / 78 ≈ 0.923.
    val signalRowTop = if (laneVisible) 114f * scale else 18f * scale
    return MusicDualDialLayout(
        landscape = isLandscape,
        scale = scale,
        horizontalSpacing = 14f * scale,
        verticalSpacing = 18f * scale,
        laneWidth = infoViewportWidth,
        laneHeight = infoViewportHeight,
        laneContentScale = minOf(1.20f, infoViewportHeight / 78f),
        centerYOffset = (signalRowTop - 18f * scale) / 2f,
    )
}

/**
 * Converts a snapshot into display values: speed and ring fraction in the chosen unit, the speed
 * gauge's distance readout, and the power or RPM metric. It also sets the battery level and
 * colour, navigation centre content, and media texts, substituting preview placeholders when
 * previewEnabled.
 */
internal fun musicDualDialPresentation(
    snapshot: ThemeDataSnapshot,
    speedUnit: SpeedUnitPreference,
    previewEnabled: Boolean,
    navigationProgress: Double? = snapshot.preferredNavigation.progress,
): MusicDualDialDashboardPresentation {
    // Non-finite speed counts as unavailable (null), and negative speed is clamped to 0.
    val speedKilometers = snapshot.speedKilometersPerHour
        ?.takeIf { it.isFinite() }
        ?.coerceAtLeast(0.0)
    // Unavailable speed still yields 0 so the ring and number have a value; speedAvailable reports
    // the gap separately.
    val speed = speedKilometers?.let { musicDualDialConvertDistance(it, speedUnit) } ?: 0.0
    // The ring is full at 220 km/h, or 220 × 0.6214 ≈ 136.7 mph in miles.
    val speedScaleMaximum = musicDualDialConvertDistance(220.0, speedUnit)
    val navigation = snapshot.preferredNavigation
    // Remaining route distance counts only while navigation is active and the value is finite and
    // non-negative.
    val navigationRemainingMeters = navigation.remainingMeters
        ?.takeIf { navigation.active && it.isFinite() && it >= 0.0 }
    val tripKilometers = snapshot.tripDistanceKilometers?.takeIf { it.isFinite() && it >= 0.0 }
    val signalText: String
    val signalProgress: Float?
    val signalSymbol: MusicDualDialSupplementarySymbol
    // Readout precedence: active route distance with progress, then trip distance, then the
    // preview placeholder, then a zero distance.
    when {
        navigationRemainingMeters != null -> {
            // Example: 12,345 m becomes 12.345 km and displays as "12.3 km".
            signalText = musicDualDialRemainingDistanceText(navigationRemainingMeters / 1000.0, speedUnit)
            // A missing or NaN progress gives null, so the speed gauge draws no progress fill in
            // its bottom arc.
            signalProgress = navigationProgress?.takeIf { it.isFinite() }?.coerceIn(0.0, 1.0)?.toFloat()
            signalSymbol = MusicDualDialSupplementarySymbol.DESTINATION_FLAG_VECTOR
        }
        tripKilometers != null -> {
            signalText = musicDualDialTripDistanceText(tripKilometers, speedUnit)
            signalProgress = null
            signalSymbol = MusicDualDialSupplementarySymbol.ROUTE_VECTOR
        }
        previewEnabled -> {
            signalText = "50km"
            signalProgress = 0.5f
            signalSymbol = MusicDualDialSupplementarySymbol.DESTINATION_FLAG_VECTOR
        }
        else -> {
            // Shows "0km" or "0mi" with no space, matching the trip text format.
            signalText = "0" + musicDualDialDistanceUnit(speedUnit)
            signalProgress = null
            signalSymbol = MusicDualDialSupplementarySymbol.ROUTE_VECTOR
        }
    }
    // Preview power is synthesised from speed and acceleration; the live reading is used only
    // outside preview.
    val previewPower = if (previewEnabled) {
        musicDualDialPreviewPowerKilowatts(
            snapshot.speedKilometersPerHour,
            snapshot.accelerationMetersPerSecondSquared,
        )
    } else {
        null
    }
    // The RPM display takes precedence; otherwise the preview power, then the live power reading.
    val centerMetric = when {
        // RPM mode stores engine RPM in powerKilowatts; non-finite or negative RPM becomes null.
        snapshot.vehicleRPMDisplayEnabled -> snapshot.engineRPM
            ?.takeIf { it.isFinite() && it >= 0.0 }
        else -> previewPower ?: snapshot.powerKilowatts?.takeIf { it.isFinite() }
    }
    // Battery is clamped to 0..100; a non-finite value means no battery readout.
    val battery = snapshot.batteryPercent?.toDouble()
        ?.takeIf { it.isFinite() }
        ?.coerceIn(0.0, 100.0)
    val media = snapshot.media
    // A blank or missing title falls back to the preview title or the no-music text; the artist
    // falls back to the preview artist or empty.
    val title = media?.displayTitle
        ?.takeIf { it.isNotBlank() }
        ?: if (previewEnabled) "告白气球" else "暂无音乐"
    val artist = media?.displayArtist.orEmpty().ifBlank { if (previewEnabled) "周杰伦" else "" }
    val vehicle = snapshot.dashboardVehiclePresentation()
    // speedFraction divides by at least 1 to avoid a zero divisor. batteryProgress is 0 without a
    // battery value, but it is only drawn when batteryPercent is set.
    return MusicDualDialDashboardPresentation(
        speed = speed,
        speedAvailable = speedKilometers != null,
        speedUnitText = if (speedUnit == SpeedUnitPreference.KILOMETERS_PER_HOUR) "km/h" else "mph",
        speedFraction = (speed / max(1.0, speedScaleMaximum)).coerceIn(0.0, 1.0).toFloat(),
        powerKilowatts = centerMetric,
        speedSupplementaryText = signalText,
        speedSupplementaryProgress = signalProgress,
        speedSupplementarySymbol = signalSymbol,
        batteryPercent = battery,
        batteryProgress = ((battery ?: 0.0) / 100.0).toFloat(),
        batteryColor = when {
            // Thresholds are exclusive: 9.9% is critical, 15% is low and exactly 20% is white.
            battery != null && battery < 10.0 -> MusicDualDialCriticalBattery
            battery != null && battery < 20.0 -> MusicDualDialLowBattery
            else -> Color.White
        },
        navigation = musicDualDialNavigationPresentation(
            snapshot = snapshot,
            routeRemainingMeters = if (navigation.active) navigation.remainingMeters else null,
            previewEnabled = previewEnabled,
            speedUnit = speedUnit,
        ),
        mediaTitle = title,
        mediaArtist = artist,
        vehicle = vehicle,
    )
}

/**
 * Composable that returns an eased copy of target. It jumps on the first value or when inactive,
 * and clears on null or non-finite input.
 */
@Composable
private fun rememberMusicDualDialSmoothedPower(
    target: Double?,
    active: Boolean,
): Double? {
    // Eases the displayed value toward the target every 100 ms with a 0.35 s time constant.
    var displayed by remember { mutableStateOf<Double?>(null) }
    // A new target or active flag cancels the running loop; displayed keeps its intermediate
    // value, so the next run continues from there.
    LaunchedEffect(target, active) {
        val value = target?.takeIf { it.isFinite() }
        if (value == null) {
            displayed = null
            return@LaunchedEffect
        }
        // The first reading, or any reading while inactive, is taken as is, with no easing from a
        // stale value.
        if (!active || displayed == null) {
            displayed = value
            return@LaunchedEffect
        }

        var lastTime = System.nanoTime()
        // Steps until within 0.5 kW. Each elapsed interval is capped at 0.25 s so a stall cannot
        // jump most of the way. Example: 0.1 s gives 1 - e^(-0.2857) ≈ 0.248, so 0 toward 100
        // reaches about 24.8, then about 43.5.
        while (abs(value - (displayed ?: value)) >= 0.5) {
            delay(100)
            val now = System.nanoTime()
            val delta = ((now - lastTime).toDouble() / 1_000_000_000.0)
                .coerceIn(0.0, 0.25)
            val progress = 1.0 - exp(-delta / 0.35)
            val current = displayed ?: value
            displayed = current + (value - current) * progress
            lastTime = now
        }
        // Ends exactly on the target, since the loop stops up to 0.5 kW short of it.
        displayed = value
    }
    return displayed
}

/**
 * Chooses the power gauge centre content. Preview gets a fixed right turn. Active, following
 * navigation with fresh GPS and no manoeuvre shows the gear. A valid manoeuvre shows its icon and
 * distance. Anything else shows route distance, a waiting text or a set-up prompt.
 */
internal fun musicDualDialNavigationPresentation(
    snapshot: ThemeDataSnapshot,
    routeRemainingMeters: Double?,
    previewEnabled: Boolean,
    speedUnit: SpeedUnitPreference
): MusicDualDialNavigationPresentation {
    if (previewEnabled) {
        // The preview uses a fixed 300 m distance formatted in the chosen unit.
        val maneuverDistanceText = musicDualDialManeuverDistanceText(300.0, speedUnit)
        return MusicDualDialNavigationPresentation(
            symbol = MusicDualDialNavigationSymbol.PROJECT_ASSET,
            iconResource = R.drawable.navigation_maneuver_turn_right,
            text = maneuverDistanceText,
            accessibilityText = "导航指引 右转 $maneuverDistanceText"
        )
    }
    // A manoeuvre counts only with artwork and a finite, non-negative distance.
    val activeMapManeuver = snapshot.mapManeuver?.takeIf {
        it.artwork != null && it.remainingMeters.isFinite() && it.remainingMeters >= 0
    }
    val routeDistanceReady = routeRemainingMeters?.isFinite() == true && routeRemainingMeters >= 0
    val navigationWaitingForFreshGps = snapshot.navigationWaitingForFreshGps
    // A missing navigation map counts as following the route.
    val routePhaseReady = snapshot.navigationMap?.let { it.phase == DashboardNavigationPhase.FOLLOWING } ?: true
    if (snapshot.navigationActive && !navigationWaitingForFreshGps && routePhaseReady && activeMapManeuver == null) {
        // The gear is upper-cased and accepted only as P, R, N or D, so "d" shows as D. Anything
        // else shows a half-alpha P with the no-data accessibility text.
        val gear = snapshot.gear?.uppercase()?.takeIf { it in setOf("P", "R", "N", "D") }
        return MusicDualDialNavigationPresentation(
            symbol = MusicDualDialNavigationSymbol.GEAR,
            iconResource = null,
            text = "档位",
            accessibilityText = "档位 ${gear ?: "暂无数据"}",
            gearText = gear ?: "P",
            gearKnown = gear != null
        )
    }
    if (activeMapManeuver != null) {
        // The fallback icon from the manoeuvre artwork is drawn only when the dynamic painter from
        // the same artwork is null.
        val maneuverIcon = navigationManeuverFallbackResource(activeMapManeuver.artwork)
        val maneuverDistanceText = musicDualDialManeuverDistanceText(activeMapManeuver.remainingMeters, speedUnit)
        return MusicDualDialNavigationPresentation(
            symbol = MusicDualDialNavigationSymbol.PROJECT_ASSET,
            iconResource = maneuverIcon,
            text = maneuverDistanceText,
            accessibilityText = "导航指引 ${activeMapManeuver.instruction} $maneuverDistanceText".trim(),
            artwork = activeMapManeuver.artwork
        )
    }
    // Text precedence: valid route distance, then the waiting-for-GPS text, then one of two
    // prompts depending on whether vehicle gear display is enabled.
    val remainingText = if (routeDistanceReady) {
        musicDualDialRemainingDistanceText((routeRemainingMeters ?: 0.0) / 1000.0, speedUnit)
    } else if (navigationWaitingForFreshGps) {
        "请行驶到出口"
    } else if (snapshot.vehicleGearDisplayEnabled) {
        "请在车机导航"
    } else {
        "请设置导航"
    }
    // Symbol and icon check waiting before route distance, so while waiting with a valid distance
    // the text shows the distance but the icon is the preparing one.
    return MusicDualDialNavigationPresentation(
        symbol = when {
            navigationWaitingForFreshGps -> MusicDualDialNavigationSymbol.PREPARING_PAPERPLANE_CIRCLE_VECTOR
            routeDistanceReady -> MusicDualDialNavigationSymbol.ROUTE_VECTOR
            else -> MusicDualDialNavigationSymbol.PROMPT_PAPERPLANE_VECTOR
        },
        iconResource = when {
            navigationWaitingForFreshGps -> R.drawable.dashboard_navigation_preparing_vector
            routeDistanceReady -> R.drawable.blue_orbit_distance_vector
            else -> R.drawable.navigation_prompt_paperplane_vector
        },
        text = remainingText,
        accessibilityText = if (routeDistanceReady) {
            "导航指引 当前路线，$remainingText"
        } else {
            "导航指引 $remainingText"
        }
    )
}

/**
 * Example: 80 km/h gives 48 kW and -2 m/s² gives -36 kW. Regeneration applies only below -0.2 m/s²
 * and is capped at -100; driving power is capped at 300. With both inputs null the result is 3 kW.
 */
internal fun musicDualDialPreviewPowerKilowatts(
    speedKilometersPerHour: Double?,
    accelerationMetersPerSecondSquared: Double?
): Double {
    if (speedKilometersPerHour == null && accelerationMetersPerSecondSquared == null) {
        return 3.0
    }
    val speed = speedKilometersPerHour?.takeIf { it.isFinite() }?.coerceAtLeast(0.0) ?: 0.0
    val acceleration = accelerationMetersPerSecondSquared?.takeIf { it.isFinite() } ?: 0.0
    return when {
        acceleration < -0.2 -> -(abs(acceleration) * 18.0).coerceAtMost(100.0)
        else -> (speed * 0.6).coerceAtMost(300.0)
    }
}

/**
 * Below 10 units one decimal is shown, otherwise none, with no space before the unit: 3.46 km
 * gives "3.5km" and 25.4 km gives "25km". Locale.ROOT keeps the decimal point a dot.
 */
internal fun musicDualDialTripDistanceText(
    kilometers: Double,
    speedUnit: SpeedUnitPreference
): String {
    val convertedDistance = musicDualDialConvertDistance(kilometers, speedUnit)
    val formatPattern = if (convertedDistance < 10.0) "%.1f%s" else "%.0f%s"
    return formatPattern.format(
        Locale.ROOT,
        convertedDistance,
        musicDualDialDistanceUnit(speedUnit)
    )
}

/**
 * Below one whole unit, metres or feet are shown. At one unit or more, one decimal is used above
 * 1.0, else a rounded "1". Examples: 0.4567 km gives "457 m", 0.9996 km rounds to 1000 m and shows
 * "1 km", and 0.1 km in miles gives "328 ft".
 */
internal fun musicDualDialRemainingDistanceText(
    kilometers: Double,
    speedUnit: SpeedUnitPreference
): String {
    val convertedDistance = musicDualDialConvertDistance(kilometers, speedUnit)
    val metricUnit = speedUnit == SpeedUnitPreference.KILOMETERS_PER_HOUR
    val switchThreshold = if (metricUnit) 1_000.0 else 5_280.0
    // Converts to metres or feet and rounds; the comparison below uses this rounded value so 999.6
    // m counts as a full kilometre.
    val switchPointUnits = kotlin.math.round(convertedDistance * switchThreshold)
    return if (switchPointUnits >= switchThreshold) {
        if (convertedDistance > 1.0) {
            String.format(
                Locale.ROOT,
                "%.1f %s",
                convertedDistance,
                musicDualDialDistanceUnit(speedUnit)
            )
        } else {
            "${kotlin.math.round(convertedDistance).toInt()} ${musicDualDialDistanceUnit(speedUnit)}"
        }
    } else {
        "${switchPointUnits.toInt()} ${if (metricUnit) "m" else "ft"}"
    }
}

internal fun musicDualDialManeuverDistanceText(
    meters: Double,
    speedUnit: SpeedUnitPreference
): String {
    // Delegates to the shared manoeuvre-distance formatter so this theme matches its output.
    return navigationManeuverDistanceText(meters, speedUnit)
}

private fun musicDualDialConvertDistance(
    value: Double,
    speedUnit: SpeedUnitPreference
): Double {
    // Only the kilometre preference keeps the value; any other preference is converted to miles.
    return if (speedUnit == SpeedUnitPreference.KILOMETERS_PER_HOUR) value else value * 0.621_371_192_2
}

private fun musicDualDialDistanceUnit(
    speedUnit: SpeedUnitPreference
): String {
    // Unit label follows the same rule as the conversion above, so text and number always agree.
    return if (speedUnit == SpeedUnitPreference.KILOMETERS_PER_HOUR) "km" else "mi"
}

/**
 * Thin alias over dashboardManeuverFallbackIcon; returns null when that function does.
 */
internal fun musicDualDialManeuverIcon(
    type: String
): Int? = dashboardManeuverFallbackIcon(type)

/**
 * SPEED is the gauge placed first (left in landscape, top in portrait); POWER_NAVIGATION is the
 * one placed after the music panel.
 */
internal enum class MusicDualDialGaugeKind { SPEED, POWER_NAVIGATION }

/**
 * Immutable, display-ready result of musicDualDialPresentation. The speedSupplementary fields feed
 * the speed gauge's bottom row, and the battery fields feed the power gauge's row. powerKilowatts
 * holds engine RPM when the vehicle's RPM display is enabled.
 */
internal data class MusicDualDialDashboardPresentation(
    val speed: Double,
    val speedAvailable: Boolean,
    val speedUnitText: String,
    val speedFraction: Float,
    val powerKilowatts: Double?,
    val speedSupplementaryText: String,
    val speedSupplementaryProgress: Float?,
    val speedSupplementarySymbol: MusicDualDialSupplementarySymbol,
    val batteryPercent: Double?,
    val batteryProgress: Float,
    val batteryColor: Color,
    val navigation: MusicDualDialNavigationPresentation,
    val mediaTitle: String,
    val mediaArtist: String,
    val vehicle: DashboardVehiclePresentation,
)
