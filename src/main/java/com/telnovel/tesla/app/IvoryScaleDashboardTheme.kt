/*
 * Builds a light-coloured dashboard screen in Jetpack Compose showing speed, a 0–160 speed ruler,
 * turn guidance, optional lane guidance and a status row of gear, temperature, time and battery.
 * Pure functions turn a ThemeDataSnapshot into an IvoryScalePresentation of formatted,
 * unit-converted and preview-filled values. Other pure functions turn the screen size and
 * safe-drawing insets into an IvoryScaleLayout of dp rectangles scaled from a fixed design canvas.
 * IvoryScaleDashboardTheme remembers both and places each part as an absolutely offset child of
 * one BoxWithConstraints, so later children draw over earlier ones. The ruler helpers work in
 * design units, and callers multiply by scale, and also by density when drawing in pixels.
 */
package com.telnovel.tesla.app

import androidx.compose.ui.graphics.Color
import com.telnovel.tesla.model.ManeuverArtworkSnapshot
import com.telnovel.tesla.model.PresentationSource
import com.telnovel.tesla.model.SpeedUnitPreference
import com.telnovel.tesla.model.ThemeDataRequirement
import com.telnovel.tesla.model.ThemeDataSnapshot
import com.telnovel.tesla.model.navigationManeuverArtwork
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.theme.MaodouFonts
import com.telnovel.tesla.ui.theme.measureMaodou
import kotlin.math.roundToInt
import androidx.compose.foundation.Canvas
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.requiredHeight
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import androidx.compose.material3.LocalTextStyle
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.text.style.TextAlign
import com.telnovel.tesla.R
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.min

const val IvoryScaleDashboardThemeId = "ivory-scale"

/**
 * Declares the five data kinds this theme reads from the snapshot.
 */
val IvoryScaleDashboardRequirements: Set<ThemeDataRequirement> = setOf(
    ThemeDataRequirement.WEATHER,
    ThemeDataRequirement.SPEED,
    ThemeDataRequirement.VEHICLE,
    ThemeDataRequirement.CLOCK,
    ThemeDataRequirement.NAVIGATION
)

/**
 * Centres a scaled design canvas inside the area left after the insets and returns every element
 * rect in the same dp space as width and height. For example, 2000x1000 with no insets is
 * landscape: scale = min(2000/1000, 1000/562) ≈ 1.779, so the canvas is about 1779 wide and
 * originX ≈ (2000 − 1779.4) / 2 ≈ 110.3 while originY is 0.
 */
internal fun ivoryScaleLayout(
    width: Float,
    height: Float,
    insets: IvoryScaleInsets = IvoryScaleInsets()
): IvoryScaleLayout {
    // Zero or negative sizes throw IllegalArgumentException before any division happens.
    require(width > 0f && height > 0f)
    val left = insets.left.coerceIn(0f, width)
    val top = insets.top.coerceIn(0f, height)
    // Right and bottom are only kept non-negative, not capped; an oversized inset is absorbed by
    // the 1f floor on the usable size below.
    val right = insets.right.coerceAtLeast(0f)
    val bottom = insets.bottom.coerceAtLeast(0f)
    val usableWidth = (width - left - right).coerceAtLeast(1f)
    val usableHeight = (height - top - bottom).coerceAtLeast(1f)
    // Orientation follows the usable area, not the raw size, so large side insets can tip a wide
    // screen into the portrait canvas.
    val isLandscape = usableWidth > usableHeight
    // Rects below are given in design units of a 1000x562 (landscape) or 390x740 (portrait) canvas.
    val designWidth = if (isLandscape) 1000f else 390f
    val designHeight = if (isLandscape) 562f else 740f
    // Uses the smaller ratio so the whole canvas fits; the 0.01 floor keeps rects from collapsing
    // to zero on tiny areas.
    val scale = minOf(usableWidth / designWidth, usableHeight / designHeight).coerceAtLeast(0.01f)
    // Leftover space is split evenly, which centres the canvas on the axis that has slack.
    val originX = left + (usableWidth - designWidth * scale) / 2f
    val originY = top + (usableHeight - designHeight * scale) / 2f
    // Converts a design-unit rect into layout dp: offset by the origin, then multiply position and
    // size by scale.
    fun map(rect: IvoryScaleRect) = IvoryScaleRect(
        originX + rect.x * scale,
        originY + rect.y * scale,
        rect.width * scale,
        rect.height * scale
    )
    val time = map(
        if (isLandscape) IvoryScaleRect(39f, 78f, 210f, 51f)
        else IvoryScaleRect(24f, 82f, 180f, 45f)
    )
    // Only the landscape canvas gets a weather rect; portrait passes null.
    val weather = if (isLandscape) {
        map(IvoryScaleRect(156f, 102f, 119f, 12f / 16f))
    } else {
        null
    }
    val speed = map(
        if (isLandscape) IvoryScaleRect(25f, 160f, 327f, 248f)
        else IvoryScaleRect(18f, 157f, 354f, 230f)
    )
    val rulerDesign = if (isLandscape) IvoryScaleRect(367f, 237f, 595f, 94f)
    else IvoryScaleRect(27f, 427f, 336f, 85f)
    val maneuverDesign = if (isLandscape) IvoryScaleRect(367f, 20f, 363f, 170f)
    else IvoryScaleRect(214f, 342f, 156f, 92f)
    val verticalGap = if (isLandscape) 16f else 8f
    // Sits just below the ruler and spans from the maneuver x to the ruler's right edge.
    // Landscape: y = 237 + 94 + 16 = 347, width = 367 + 595 − 367 = 595, height 102. Portrait: y =
    // 427 + 85 + 8 = 520, width = 27 + 336 − 214 = 149, height 33.
    val maneuverPanel = map(
        IvoryScaleRect(
            maneuverDesign.x,
            rulerDesign.y + rulerDesign.height + verticalGap,
            rulerDesign.x + rulerDesign.width - maneuverDesign.x,
            if (isLandscape) 102f else 33f
        )
    )
    val progress = map(
        if (isLandscape) IvoryScaleRect(39f, 465f, 923f, 1f)
        else IvoryScaleRect(24f, 561f, 342f, 1f)
    )
    val metricsTop = if (isLandscape) 490f else 590f
    val metricsBottom = if (isLandscape) 556f else 656f
    val metrics = map(
        IvoryScaleRect(
            if (isLandscape) 39f else 24f,
            metricsTop,
            if (isLandscape) 923f else 342f,
            metricsBottom - metricsTop
        )
    )
    // Arguments are positional, so their order must match the IvoryScaleLayout constructor; the
    // bare numbers scaled here are sizes rather than rects.
    return IvoryScaleLayout(
        isLandscape,
        scale,
        originX,
        originY,
        time,
        weather,
        speed,
        (if (isLandscape) 282f else 260f) * scale,
        map(rulerDesign),
        maneuverPanel,
        progress,
        map(maneuverDesign),
        (if (isLandscape) 162f else 49f) * scale,
        (if (isLandscape) 15f else 7f) * scale,
        (if (isLandscape) 76f else 54f) * scale,
        scale * 22f,
        metrics
    )
}

/**
 * Maps a speed onto the 0..1 range of a 0–160 scale, e.g. 80 gives 0.5 and 200 clamps to 1. NaN
 * and infinities give 0.
 */
fun ivoryScaleProgress(speed: Double): Double =
    if (speed.isFinite()) (speed / 160.0).coerceIn(0.0, 1.0) else 0.0

/**
 * Returns rects in the same design units as width and height. The track leaves 2 units at each
 * end. With width 595 and progress 0.5 the track is 591 and the filled part 295.5 wide from x = 2.
 * A 46-unit fade starts at 297.5. The 3-unit marker starts at 296, so its centre sits on the
 * fill's end.
 */
fun ivoryScaleRulerGeometry(width: Float, height: Float, progress: Float): IvoryScaleRulerGeometry {
    val trackWidth = (width - 4f).coerceAtLeast(0f)
    val progressWidth = progress.coerceIn(0f, 1f) * trackWidth
    val trackTop = height * 0.30f
    val trackHeight = height * 0.70f
    return IvoryScaleRulerGeometry(
        trackWidth,
        IvoryScaleRect(2f, trackTop, progressWidth, trackHeight),
        IvoryScaleRect(2f + progressWidth, trackTop, 46f, trackHeight),
        IvoryScaleRect(0.5f + progressWidth, height * 0.31f, 3f, height * 0.68f)
    )
}

/**
 * Places tick index of divisions evenly across the inset track, e.g. width 595, index 1 of 4 gives
 * 591 / 4 + 2 = 149.75. An index outside 0..divisions or divisions ≤ 0 throws
 * IllegalArgumentException.
 */
fun ivoryScaleTickX(width: Float, index: Int, divisions: Int): Float {
    require(index in 0..divisions && divisions > 0)
    val trackWidth = (width - 4f).coerceAtLeast(0f)
    return trackWidth * index / divisions + 2f
}

/**
 * Left edge of a 46-unit label box centred on one of the five major ticks, clamped so it stays
 * inside the ruler. For width 595, index 0 gives 2 − 23 = −21, raised to 0; index 4 gives 570,
 * lowered to 549.
 */
fun ivoryScaleLabelLeft(width: Float, index: Int): Float {
    require(index in 0..4)
    val tickX = ivoryScaleTickX(width, index, 4)
    return (tickX - 23f).coerceAtLeast(0f).coerceAtMost(width - 46f)
}

/**
 * Turns a snapshot into display-ready values. Missing data falls back to preview defaults when
 * preview is on (gear D, 24 °C, 78% battery, sample navigation); otherwise it falls back to null
 * or placeholder text with a matching known flag.
 */
internal fun ivoryScalePresentation(
    snapshot: ThemeDataSnapshot,
    speedUnit: SpeedUnitPreference,
    dataAccessEnabled: Boolean,
    presentationActive: Boolean,
    previewEnabled: Boolean = snapshot.presentationSource == PresentationSource.PREVIEW_DEFAULT,
    outsideTemperatureCelsius: Double? = snapshot.weather?.temperatureCelsius,
    zoneId: ZoneId = ZoneId.systemDefault(),
    locale: Locale = Locale.getDefault()
): IvoryScalePresentation {
    // Without data access the speed reads as zero rather than missing.
    val realSpeed = if (dataAccessEnabled || previewEnabled) {
        // Non-finite readings become null here, which marks the speed as unknown unless preview is
        // on.
        snapshot.speedKilometersPerHour?.takeIf(Double::isFinite)
    } else {
        0.0
    }
    // Null or negative speeds become 0 km/h; this value stays in km/h for the limit check below.
    val speed = realSpeed?.coerceAtLeast(0.0) ?: 0.0
    val displaySpeed = ivoryScaleDistanceValue(speed, speedUnit)
    // The road limit is ignored in preview, when flagged invalid, or when it is not positive, so
    // overLimit can only be true for a real positive limit.
    val speedLimit = (snapshot.roadSpeedLimit?.takeIf {
        !previewEnabled && it.valid
    })?.kilometersPerHour?.takeIf { it > 0 }
    // Only the four gear letters are kept, compared in upper case, so "d" shows as D and any other
    // value drops to null or the preview D.
    val selectedGear = snapshot.gear?.uppercase(Locale.ROOT)?.takeIf { it in setOf("P", "R", "N", "D") }
        ?: if (previewEnabled) "D" else null
    val temperatureCelsius = outsideTemperatureCelsius?.takeIf(Double::isFinite)
        ?: if (previewEnabled) 24.0 else null
    // Any unit other than km/h also switches temperature to Fahrenheit, e.g. 24 °C becomes 24 ×
    // 1.8 + 32 = 75.2, shown as "75°F".
    val displayTemperature = temperatureCelsius?.let {
        if (speedUnit == SpeedUnitPreference.KILOMETERS_PER_HOUR) it else it * 1.8 + 32.0
    }
    val temperatureSymbol = if (speedUnit == SpeedUnitPreference.KILOMETERS_PER_HOUR) "°C" else "°F"
    // With no temperature the text still reads "0°C" or "0°F"; the temperatureKnown flag passed
    // beside it is what marks it as missing.
    val temperatureText = displayTemperature?.let {
        String.format(locale, "%.0f%s", it, temperatureSymbol)
    } ?: "0$temperatureSymbol"
    // Readings outside 0..100 are clamped, e.g. 130 shows as 100%.
    val batteryPercent = snapshot.batteryPercent?.coerceIn(0, 100) ?: if (previewEnabled) 78 else null
    // Positional arguments: the displayed speed in the chosen unit comes first, and the km/h speed
    // follows the known flag. The ruler progress uses the displayed unit, so 100 mph fills 100/160
    // of the scale.
    return IvoryScalePresentation(
        displaySpeed.toFloat(),
        realSpeed != null || previewEnabled,
        speed,
        ivoryScaleProgress(displaySpeed).toFloat(),
        speedLimit != null && speed > speedLimit,
        selectedGear,
        temperatureText,
        displayTemperature != null,
        DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT)
            .withLocale(locale)
            .withZone(zoneId)
            .format(snapshot.clock),
        batteryPercent,
        batteryPercent?.let { "$it%" } ?: "0%",
        ivoryScaleBatteryTone(batteryPercent),
        ivoryScaleNavigation(
            snapshot = snapshot,
            speedUnit = speedUnit,
            dataAccessEnabled = dataAccessEnabled,
            presentationActive = presentationActive,
            previewEnabled = previewEnabled
        ),
        dashboardVehiclePresentation(snapshot)
    )
}

/**
 * Decides whether turn guidance shows and what it says. Preview with no maneuver shows a sample
 * right turn at 120 m; otherwise it needs an active presentation, data access, active navigation,
 * artwork and a finite, non-negative remaining distance.
 */
internal fun ivoryScaleNavigation(
    snapshot: ThemeDataSnapshot,
    speedUnit: SpeedUnitPreference,
    dataAccessEnabled: Boolean,
    presentationActive: Boolean,
    previewEnabled: Boolean
): IvoryScaleNavigation {
    val maneuver = snapshot.mapManeuver
    // Preview only replaces a missing maneuver; a real maneuver in preview still has to pass the
    // live checks below.
    val previewNavigation = previewEnabled && maneuver == null
    val maneuverVisible = snapshot.navigationActive &&
            maneuver?.artwork != null &&
            maneuver.remainingMeters.isFinite() &&
            maneuver.remainingMeters >= 0.0
    val visible = previewNavigation || (
        presentationActive &&
            dataAccessEnabled &&
            maneuverVisible
        )
    // The hidden state still carries a NONE artwork so callers never handle a null artwork.
    if (!visible) {
        return IvoryScaleNavigation(false, IvoryScaleArtwork(IvoryScaleArtworkKind.NONE), null, null)
    }
    val previewManeuver = maneuver == null
    val artwork = ivoryScaleArtwork(maneuver?.artwork ?: navigationManeuverArtwork("turn_right"))
    // In the non-preview branch visibility required a non-null maneuver, so checkNotNull does not
    // throw there.
    val distance = ivoryScaleManeuverDistanceText(
        if (previewManeuver) 120.0 else checkNotNull(maneuver).remainingMeters,
        speedUnit
    )
    // An empty instruction becomes null, so no road line is drawn under the distance.
    return IvoryScaleNavigation(
        true,
        artwork,
        distance,
        maneuver?.instruction?.takeIf { it.isNotEmpty() }
    )
}

internal fun ivoryScaleArtwork(type: String): IvoryScaleArtwork =
    ivoryScaleArtwork(navigationManeuverArtwork(type))

/**
 * Maps shared artwork to a drawable; without one the kind is NONE and the HUD shows an empty box
 * of the same size.
 */
private fun ivoryScaleArtwork(artwork: ManeuverArtworkSnapshot?): IvoryScaleArtwork {
    val resource = navigationManeuverFallbackResource(artwork)
    return if (resource != null) {
        IvoryScaleArtwork(IvoryScaleArtworkKind.PROJECT_ASSET, resource, artwork)
    } else {
        IvoryScaleArtwork(IvoryScaleArtworkKind.NONE)
    }
}

fun ivoryScaleManeuverDistanceText(
    distanceMeters: Double,
    speedUnit: SpeedUnitPreference
): String = navigationManeuverDistanceText(distanceMeters, speedUnit)

/**
 * Null counts as NORMAL; below 10 is CRITICAL and 10–19 is LOW, e.g. 9 → CRITICAL, 15 → LOW, 20 →
 * NORMAL.
 */
fun ivoryScaleBatteryTone(percent: Int?): IvoryScaleBatteryTone = when {
    percent == null -> IvoryScaleBatteryTone.NORMAL
    percent < 10 -> IvoryScaleBatteryTone.CRITICAL
    percent < 20 -> IvoryScaleBatteryTone.LOW
    else -> IvoryScaleBatteryTone.NORMAL
}

/**
 * Input is km/h; any non-km/h preference converts to miles, e.g. 100 km/h → about 62.1.
 */
private fun ivoryScaleDistanceValue(value: Double, speedUnit: SpeedUnitPreference): Double =
    if (speedUnit == SpeedUnitPreference.KILOMETERS_PER_HOUR) value
    else value * IvoryScaleMilesPerKilometer

private const val IvoryScaleMilesPerKilometer = 0.6213711922

/**
 * Palette: background, foreground for text and major ticks, muted for dividers and inactive text,
 * track for minor ticks, accent and warning for the ruler fill, and two battery alert colours.
 */
private val IvoryScaleBackground = Color(0xFFF5F2EA)

private val IvoryScaleForeground = Color(0xFF090A08)

private val IvoryScaleMuted = Color(0xFF8D8C85)

private val IvoryScaleTrack = Color(0xFFC8C5BD)

private val IvoryScaleAccent = Color(0xFFFF3A20)

private val IvoryScaleWarning = Color(0xFFCA251A)

private val IvoryScaleCriticalBattery = Color(0xFFFF4A4A)

private val IvoryScaleLowBattery = Color(0xFFFFE100)

/**
 * Entry point for the theme. Callers can override data access, active state, preview and
 * temperature. previewAppearanceEnabled only decides whether system insets are ignored.
 */
@Composable
fun IvoryScaleDashboardTheme(
    snapshot: ThemeDataSnapshot,
    speedUnit: SpeedUnitPreference,
    modifier: Modifier = Modifier,
    dataAccessEnabled: Boolean = true,
    active: Boolean = true,
    previewEnabled: Boolean = snapshot.presentationSource == PresentationSource.PREVIEW_DEFAULT,
    outsideTemperatureCelsius: Double? = snapshot.weather?.temperatureCelsius,
    previewAppearanceEnabled: Boolean = previewEnabled,
) {
    // Recomputed only when one of these inputs changes. The clock is formatted inside, so a new
    // time reaches the screen only through a new snapshot.
    val presentation = remember(
        snapshot,
        speedUnit,
        dataAccessEnabled,
        active,
        previewEnabled,
        outsideTemperatureCelsius,
    ) {
        ivoryScalePresentation(
            snapshot = snapshot,
            speedUnit = speedUnit,
            dataAccessEnabled = dataAccessEnabled,
            presentationActive = active,
            previewEnabled = previewEnabled,
            outsideTemperatureCelsius = outsideTemperatureCelsius,
        )
    }

    // Unknown speed is rendered as zero.
    val speed = if (presentation.speedKnown) presentation.speed else 0f
    // Lane guidance shows only while active, in preview or with data access and active navigation,
    // and never while waiting for fresh GPS.
    val laneGuidance = snapshot.laneGuidance
        ?.takeIf { guidance ->
            active && (previewEnabled || (dataAccessEnabled && snapshot.navigationActive)) &&
                !snapshot.navigationWaitingForFreshGps &&
                navigationLaneGuidanceAvailable(guidance)
        }
    val density = LocalDensity.current
    val layoutDirection = LocalLayoutDirection.current

    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .clipToBounds()
            .background(IvoryScaleBackground),
    ) {
        // Preview ignores system insets so it lays out the same on every device.
        val insets = if (previewAppearanceEnabled) {
            IvoryScaleInsets()
        } else {
            // Live mode keeps content out of system bars and cutouts by using safe-drawing insets.
            ivoryScaleInsets(
                insets = WindowInsets.safeDrawing,
                density = density,
                layoutDirection = layoutDirection,
            )
        }
        // maxWidth and maxHeight are dp, so every layout rect is in dp and is applied with .dp
        // below.
        val layout = remember(maxWidth.value, maxHeight.value, insets) {
            ivoryScaleLayout(
                width = maxWidth.value,
                height = maxHeight.value,
                insets = insets,
            )
        }

        // Children draw in call order, so the status row and separator paint over anything earlier
        // that overlaps.
        IvoryScaleManifesto(
            layout = layout,
            density = density,
        )
        IvoryScaleSpeed(
            layout = layout,
            presentation = presentation,
            displayedSpeed = speed,
            density = density,
        )
        // Progress comes from the already zeroed speed, so an unknown speed draws an empty ruler;
        // the known flag then hides the fill entirely.
        IvoryScaleRuler(
            layout = layout,
            progress = ivoryScaleProgress(speed.toDouble()).toFloat(),
            known = presentation.speedKnown,
            overLimit = presentation.overLimit,
            density = density,
        )
        IvoryScaleNavigationHud(
            layout = layout,
            navigation = presentation.navigation,
            density = density,
        )
        if (laneGuidance != null) {
            IvoryScaleFrame(
                rect = layout.laneGuidance,
                alignment = Alignment.CenterStart,
            ) {
                // Portrait shrinks lane icons to 40% of the layout scale so they fit the smaller
                // portrait lane rect.
                NavigationLaneGuidanceArtwork(
                    guidance = laneGuidance,
                    contentScale = layout.scale * (if (layout.landscape) 1f else 0.4f),
                    laneWidth = 58f,
                    maximumIconHeight = 58f,
                    tint = IvoryScaleForeground,
                    horizontalAlignment = Alignment.Start,
                )
            }
        }
        IvoryScaleSeparator(
            layout = layout,
        )
        IvoryScaleStatusRow(
            layout = layout,
            presentation = presentation,
            density = density,
        )
    }
}

/**
 * Converts inset pixels to plain dp values, resolving left and right for the current layout
 * direction so RTL screens swap sides.
 */
private fun ivoryScaleInsets(
    insets: WindowInsets,
    density: Density,
    layoutDirection: LayoutDirection,
): IvoryScaleInsets = with(density) {
    IvoryScaleInsets(
        left = insets.getLeft(this, layoutDirection).toDp().value,
        top = insets.getTop(this).toDp().value,
        right = insets.getRight(this, layoutDirection).toDp().value,
        bottom = insets.getBottom(this).toDp().value,
    )
}

/**
 * Draws two stacked text blocks in the manifesto rect, with sizes chosen by orientation, then a
 * thin muted bar when the layout supplies an editorial rule rect.
 */
@Composable
private fun IvoryScaleManifesto(
    layout: IvoryScaleLayout,
    density: Density,
) {
    IvoryScaleFrame(rect = layout.manifesto, alignment = Alignment.CenterStart) {
        with(density) {
            Column(modifier = Modifier.fillMaxSize()) {
                Text(
                    text = if (layout.landscape) "PRESSURE IS\nA STYLE." else "PRESSURE IS\nA STYLE.",
                    color = IvoryScaleForeground,
                    fontFamily = FontFamily.Serif,
                    fontSize = (if (layout.landscape) 31f else 46f).sp,
                    fontWeight = FontWeight.Light,
                    lineHeight = (if (layout.landscape) 36f else 56f).sp,
                    letterSpacing = (-0.8f).sp,
                )
                Spacer(Modifier.height(if (layout.landscape) 18.dp else 34.dp))
                Text(
                    text = if (layout.landscape) {
                        "SPEED FIRST.\nSAFETY ALWAYS."
                    } else {
                        "SPEED IS THE\nHERO. SAFETY\nHOLDS ITS HAND."
                    },
                    color = IvoryScaleForeground,
                    fontSize = (if (layout.landscape) 10f else 13f).sp,
                    lineHeight = (if (layout.landscape) 16f else 21f).sp,
                )
            }
        }
    }
    // editorialRule is nullable; without it no bar is drawn.
    layout.editorialRule?.let { rule ->
        Box(
            modifier = Modifier
                .offset(rule.x.dp, rule.y.dp)
                .requiredSize(rule.width.dp, rule.height.dp)
                .background(IvoryScaleMuted),
        )
    }
}

@Composable
private fun IvoryScaleManifestoContent(
    layout: IvoryScaleLayout,
    density: Density
) {
    // Divides by fontScale so the system font-size setting does not grow the text beyond the
    // scaled design; auto-sizing then steps between 65% and 100% of the base size.
    MaodouText(
        text = "D R I V E\nA  B R I G H T E R\nT O M O R R O W",
        color = IvoryScaleForeground,
        autoSize = TextAutoSize.StepBased(
            minFontSize = (layout.scale * 5.85f / density.fontScale).sp,
            maxFontSize = (layout.scale * 9f / density.fontScale).sp,
            stepSize = 0.1.sp
        ),
        fontSize = (layout.scale * 9f / density.fontScale).sp,
        fontWeight = FontWeight.Bold,
        lineHeight = (layout.scale * 11f / density.fontScale).sp,
        overflow = TextOverflow.Clip,
        maxLines = 3
    )
}

/**
 * Draws the rounded speed as one line scaled to fit its rect. The text is first measured at the
 * base size, then drawn at that size times a shrink factor.
 */
@Composable
private fun IvoryScaleSpeed(
    layout: IvoryScaleLayout,
    presentation: IvoryScalePresentation,
    displayedSpeed: Float,
    density: Density
) {
    // Rounds to the nearest whole number, e.g. 59.5 shows as 60.
    val speed = displayedSpeed.roundToInt().coerceAtLeast(0).toString()
    // The layout font size is divided by fontScale so sp rendering cancels the user's font scale.
    val measuredTextSize = layout.speedFontSize / density.fontScale
    val measurer = rememberTextMeasurer()
    // Shrinks the text to fit 96% of the speed box, never below a tenth of its size.
    val autofittedBaseSize = measurer.measureMaodou(
        text = speed,
        style = TextStyle(
            fontSize = measuredTextSize.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = dashboardSpeedFont,
            fontFeatureSettings = "tnum"
        ),
        softWrap = false,
        maxLines = 1
    ).size.let { measured ->
        if (measured.width <= 0 || measured.height <= 0) {
            // Empty or failed measurements keep the base size instead of dividing by zero.
            1f
        } else {
            // The rect is in dp, so it is multiplied by density to compare with the measured
            // pixels. Example: a 327 dp box at density 2 gives 654 px, and 96% is 627.8 px; an 800
            // px measurement gives a factor of about 0.785.
            minOf(layout.speed.width * density.density * 0.96f / measured.width, layout.speed.height * density.density * 0.96f / measured.height, 1f).coerceAtLeast(0.1f)
        }
    }
    // The lambda is remembered so the semantics modifier keeps the same instance until the
    // presentation or shown text changes.
    val accessibilitySpeed = remember<SemanticsPropertyReceiver.() -> Unit>(presentation, speed) {
        {
            contentDescription = "速度"
            // Unknown speed reads a placeholder to screen readers instead of the drawn 0.
            stateDescription = if (!presentation.speedKnown) "暂无数据" else speed
        }
    }
    IvoryScaleFrame(
        rect = layout.speed,
        alignment = Alignment.CenterStart,
        modifier = Modifier.clearAndSetSemantics(accessibilitySpeed)
    ) {
        // The size comes from the measurement above; TextOverflow.Clip cuts off any rounding
        // overshoot at the frame edge instead of wrapping.
        MaodouText(
            text = speed,
            color = IvoryScaleForeground,
            fontSize = (measuredTextSize * autofittedBaseSize).sp,
            fontWeight = FontWeight.Bold,
            fontFamily = dashboardSpeedFont,
            overflow = TextOverflow.Clip,
            maxLines = 1,
            style = TextStyle(fontFamily = MaodouFonts.text, fontFeatureSettings = "tnum")
        )
    }
}

/**
 * Draws a tick ruler with an accent fill up to the current speed and five numeric labels. Geometry
 * is computed in design units and multiplied by scale and density to reach canvas pixels.
 */
@Composable
private fun IvoryScaleRuler(
    layout: IvoryScaleLayout,
    progress: Float,
    known: Boolean,
    overLimit: Boolean,
    density: Density,
) {
    val ruler = layout.ruler

    Box(
        modifier = Modifier
            .offset(ruler.x.dp, ruler.y.dp)
            .requiredSize(ruler.width.dp, ruler.height.dp)
            .clipToBounds(),
    ) {
        // Runs on every draw. pixelScale turns design units into pixels, and the ruler size is
        // divided back by scale to get design units for the geometry helpers.
        val drawRuler: DrawScope.() -> Unit = {
            val pixelScale = layout.scale * density.density
            val rulerWidth = ruler.width / layout.scale
            val rulerHeight = ruler.height / layout.scale
            val geometry = ivoryScaleRulerGeometry(
                width = rulerWidth,
                height = rulerHeight,
                progress = progress,
            )
            val baseline = size.height
            val minorStroke = pixelScale * 0.75f
            val majorStroke = pixelScale * 0.75f

            repeat(96 + 1) { index ->
                val x = ivoryScaleTickX(rulerWidth, index, 96) * pixelScale
                // 96 divisions give 97 thin ticks from 30% of the height down to the bottom edge.
                drawLine(
                    color = IvoryScaleTrack,
                    start = Offset(x, baseline * 0.30f),
                    end = Offset(x, baseline),
                    strokeWidth = minorStroke,
                    cap = StrokeCap.Butt,
                )
            }
            repeat(8 + 1) { index ->
                val x = ivoryScaleTickX(rulerWidth, index, 8) * pixelScale
                // Eight divisions put a major tick every 20 on the 0–160 scale. Even ticks line up
                // with the labels and start higher at 27%, odd ones at 33%; all end at 42%.
                val topRatio = if (index % 2 == 0) 0.27f else 0.33f
                drawLine(
                    color = IvoryScaleForeground,
                    start = Offset(x, baseline * topRatio),
                    end = Offset(x, baseline * 0.42f),
                    strokeWidth = majorStroke,
                    cap = StrokeCap.Butt,
                )
            }

            if (known) {
                // Turns to the warning colour only when a real road limit is exceeded.
                val accent = if (overLimit) IvoryScaleWarning else IvoryScaleAccent
                drawRect(
                    color = accent,
                    topLeft = Offset(geometry.progress.x * pixelScale, geometry.progress.y * pixelScale),
                    size = Size(geometry.progress.width * pixelScale, geometry.progress.height * pixelScale),
                )
                // The fade is skipped at zero so no gradient shows at the start of an empty track.
                if (progress > 0f) {
                    drawRect(
                        brush = Brush.horizontalGradient(
                            colors = listOf(
                                accent.copy(alpha = 0.24f),
                                accent.copy(alpha = 0f),
                            ),
                            startX = geometry.trailing.x * pixelScale,
                            endX = (geometry.trailing.x + geometry.trailing.width) * pixelScale,
                        ),
                        topLeft = Offset(geometry.trailing.x * pixelScale, geometry.trailing.y * pixelScale),
                        size = Size(geometry.trailing.width * pixelScale, geometry.trailing.height * pixelScale),
                    )
                }
                // The marker is drawn last so it sits on top of both the fill and the fade.
                drawRect(
                    color = IvoryScaleForeground,
                    topLeft = Offset(geometry.marker.x * pixelScale, geometry.marker.y * pixelScale),
                    size = Size(geometry.marker.width * pixelScale, geometry.marker.height * pixelScale),
                )
            }
        }

        Canvas(
            modifier = Modifier.fillMaxSize(),
            onDraw = drawRuler,
        )

        // Labels read 0, 40, 80, 120 and 160 over the even major ticks; the end labels align to
        // their outer edges because ivoryScaleLabelLeft clamps those boxes against the ruler ends.
        repeat(4 + 1) { index ->
            val labelX = ivoryScaleLabelLeft(ruler.width / layout.scale, index) * layout.scale
            val alignment = when (index) {
                0 -> Alignment.CenterStart
                4 -> Alignment.CenterEnd
                else -> Alignment.Center
            }
            Box(
                modifier = Modifier
                    .offset(labelX.dp, 0.dp)
                    .requiredSize((46f * layout.scale).dp, (24f * layout.scale).dp),
                contentAlignment = alignment,
            ) {
                // Label size follows the layout scale and cancels the user's font scale, like the
                // speed text.
                MaodouText(
                    text = (index * 40).toString(),
                    color = IvoryScaleForeground,
                    fontSize = (18f * layout.scale / density.fontScale).sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = MaodouFonts.text,
                    maxLines = 1,
                    style = TextStyle(
                        fontFamily = MaodouFonts.text,
                        fontFeatureSettings = "tnum",
                    ),
                )
            }
        }
    }
}

/**
 * Lays out the maneuver glyph, a spacer and a column of distance and road text in one row. The
 * whole row is announced as a single merged description.
 */
@Composable
private fun IvoryScaleNavigationHud(
    layout: IvoryScaleLayout,
    navigation: IvoryScaleNavigation,
    density: Density,
) {
    if (!navigation.visible) return
    val rect = layout.navigation
    // Maneuver glyph, then stacked distance and road text.
    Row(
        modifier = Modifier
            .offset(rect.x.dp, rect.y.dp)
            .requiredSize(rect.width.dp, rect.height.dp)
            .clearAndSetSemantics {
                contentDescription = navigationAccessibilityText(navigation)
            },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        when (navigation.artwork.kind) {
            IvoryScaleArtworkKind.PROJECT_ASSET -> {
                // Shared artwork is tried first. PROJECT_ASSET is only built by ivoryScaleArtwork
                // with a non-null resource, so the checkNotNull fallback has a drawable to load.
                val painter = rememberNavigationManeuverPainter(navigation.artwork.sharedArtwork)
                    ?: painterResource(checkNotNull(navigation.artwork.resource))
                Image(
                    painter = painter,
                    contentDescription = null,
                    modifier = Modifier.requiredSize(layout.maneuverSize.dp),
                    contentScale = ContentScale.Fit,
                    colorFilter = ColorFilter.tint(IvoryScaleForeground),
                )
            }
            // An empty box of the same size keeps the text column in the same place when no
            // artwork exists.
            IvoryScaleArtworkKind.NONE -> Spacer(Modifier.requiredSize(layout.maneuverSize.dp))
        }
        Spacer(Modifier.requiredSize(layout.navigationSpacing.dp, 1f.dp))
        // weight(1f) gives the text column all the width left after the glyph and spacer.
        Box(
            modifier = Modifier
                .weight(1f)
                .requiredHeight(rect.height.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // A null distance draws as empty text, and auto-sizing can shrink the text to 65%
                // of its size before it clips.
                IvoryScaleNavigationText(
                    text = navigation.distanceText.orEmpty(),
                    color = IvoryScaleForeground,
                    fontSize = (layout.navigationDistanceFontSize / density.fontScale).sp,
                    autoSize = TextAutoSize.StepBased(
                        minFontSize = (layout.navigationDistanceFontSize * 0.65f / density.fontScale).sp,
                        maxFontSize = (layout.navigationDistanceFontSize / density.fontScale).sp,
                        stepSize = 0.5.sp,
                    ),
                    style = TextStyle(
                        fontFamily = MaodouFonts.text,
                        fontFeatureSettings = "tnum",
                    ),
                )
                navigation.roadText?.let { road ->
                    IvoryScaleNavigationText(
                        text = road,
                        color = IvoryScaleMuted,
                        fontSize = (layout.navigationRoadFontSize / density.fontScale).sp,
                        autoSize = TextAutoSize.StepBased(
                            minFontSize = (layout.navigationRoadFontSize * 0.65f / density.fontScale).sp,
                            maxFontSize = (layout.navigationRoadFontSize / density.fontScale).sp,
                            stepSize = 0.25.sp,
                        ),
                    )
                }
            }
        }
    }
}

/**
 * Single-line bold text that is shifted left by its first glyph's left bearing, so glyph ink
 * starts exactly at the column's left edge.
 */
@Composable
private fun IvoryScaleNavigationText(
    text: String,
    color: Color,
    fontSize: TextUnit,
    autoSize: TextAutoSize,
    style: TextStyle = LocalTextStyle.current,
) {
    // Paint used to measure the bounds of the first glyph.
    val paint = remember { Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG) }
    // Paint and Rect are remembered once and reused on every layout pass to avoid allocating
    // during layout.
    val bounds = remember { Rect() }
    // Left bearing of the first glyph; the text is drawn shifted back by it so it lines up flush.
    var shift by remember(text) { mutableFloatStateOf(0f) }
    // The shift is applied at draw time, so changing it redraws without another measure pass.
    MaodouText(
        text,
        Modifier.drawWithContent {
            translate(left = -shift) { this@drawWithContent.drawContent() }
        },
        color,
        autoSize,
        fontSize,
        fontWeight = FontWeight.Bold,
        overflow = TextOverflow.Clip,
        maxLines = 1,
        onTextLayout = { result ->
            if (text.isNotEmpty()) {
                // Rebuilds the platform Paint from the same resolved font, size and letter spacing
                // the layout used, so the measured bounds match the drawn text.
                val input = result.layoutInput
                // A leading digit is measured with the numeric font and tabular figures; otherwise
                // the style's own family and features are used.
                val numeric = text.first() in '0'..'9'
                paint.typeface = input.fontFamilyResolver.resolve(
                    if (numeric) MaodouFonts.numeric else input.style.fontFamily,
                    FontWeight.Bold,
                ).value as Typeface
                paint.fontFeatureSettings = if (numeric) "tnum" else input.style.fontFeatureSettings
                paint.textSize = with(input.density) { input.style.fontSize.toPx() }
                // Platform letter spacing is in em, so an sp value is converted to pixels and
                // divided by the text size; unspecified spacing becomes 0.
                paint.letterSpacing = when {
                    input.style.letterSpacing.isEm -> input.style.letterSpacing.value
                    input.style.letterSpacing.isSp ->
                        with(input.density) { input.style.letterSpacing.toPx() } / paint.textSize
                    else -> 0f
                }
                // Measures only the first code point, so a surrogate pair such as an emoji is
                // measured whole rather than split.
                paint.getTextBounds(text, 0, text.offsetByCodePoints(0, 1), bounds)
                // A positive left bearing shifts the text left by that many pixels; assigning the
                // state triggers the redraw.
                shift = bounds.left.toFloat()
            }
        },
        style = style,
    )
}

/**
 * Builds a merged semantics node with a fixed label and the distance and road joined by a
 * full-width comma, dropping whichever is null.
 */
internal fun Modifier.ivoryScaleNavigationHudSemantics(navigation: IvoryScaleNavigation): Modifier =
    clearAndSetSemantics {
        contentDescription = "导航"
        stateDescription = listOfNotNull(navigation.distanceText, navigation.roadText)
            .joinToString("，")
    }

/**
 * A 28% opaque foreground bar drawn in the layout's separator rect.
 */
@Composable
private fun IvoryScaleSeparator(layout: IvoryScaleLayout) {
    Box(
        Modifier
            .offset(layout.separator.x.dp, layout.separator.y.dp)
            .requiredSize(layout.separator.width.dp, layout.separator.height.dp)
            .background(IvoryScaleForeground.copy(alpha = .28f))
    )
}

/**
 * Splits the status rect into four equal slots: gear or brand logo, temperature, time, and battery
 * or sport badge. Three thin dividers are drawn between them.
 */
@Composable
private fun IvoryScaleStatusRow(
    layout: IvoryScaleLayout,
    presentation: IvoryScalePresentation,
    density: Density,
) {
    val rect = layout.status
    val r = rect.width / layout.scale
    // True when the status rect is wider than 600 design units, e.g. the 923-unit landscape row
    // but not the 342-unit portrait one; this flag selects the larger sizes everywhere below.
    val compact = r > 600f
    // Font size in sp follows the layout scale and cancels the user's font scale.
    val text = (if (compact) 34f else 29f) * layout.scale / density.fontScale
    val slot = rect.width / 4f
    if (presentation.vehicle.gearDisplayEnabled) {
        IvoryScaleGearPanel(rect, slot, presentation.gear, text, compact, layout.scale)
    } else {
        // Logo edge is 1.5 times the smaller gear-panel dimension (42 or 40 units), capped by the
        // slot width and row height. At scale 1 on a wide row: 63, unless the row is shorter.
        val edge = Math.min(
            Math.min(if (compact) 180f else 78f, if (compact) 42f else 40f) * layout.scale * 1.5f,
            Math.min(slot, rect.height),
        )
        // Centred in the first slot by offsetting half the leftover space on each axis.
        DashboardBrandLogo(
            presentation.vehicle,
            Modifier
                .offset((rect.x + (slot - edge) / 2f).dp, (rect.y + (rect.height - edge) / 2f).dp)
                .requiredSize(edge.dp)
        )
    }
    IvoryScaleStatusText(
        rect, slot, 1, presentation.temperatureText, presentation.temperatureKnown,
        "温度", text, compact, layout.scale,
    )
    // Time is always marked active, so it never shows the missing-data placeholder.
    IvoryScaleStatusText(
        rect, slot, 2, presentation.timeText, true,
        "当前时间", text, compact, layout.scale,
    )
    if (presentation.vehicle.batteryDisplayEnabled) {
        IvoryScaleBatteryPanel(rect, slot, presentation, text, compact, layout.scale)
    } else {
        // Box is logoHeight wide and a third of that tall, a 3:1 shape centred in the fourth slot.
        val logoHeight = Math.min(slot, rect.height * 3f)
        val logoWidth = logoHeight / 3f
        DashboardBrandSport(
            presentation.vehicle,
            Modifier
                .offset(
                    (rect.x + 3f * slot + (slot - logoHeight) / 2f).dp,
                    (rect.y + (rect.height - logoWidth) / 2f).dp,
                )
                .requiredSize(logoHeight.dp, logoWidth.dp)
        )
    }
    // Dividers sit on the three inner slot boundaries, each 0.75 units wide and centred by
    // shifting back half its width.
    repeat(3) { index ->
        Box(
            Modifier
                .offset((rect.x + (index + 1) * slot - .375f * layout.scale).dp, rect.y.dp)
                .requiredSize((.75f * layout.scale).dp, rect.height.dp)
                .background(IvoryScaleMuted)
        )
    }
}

/**
 * Shows P, R, N and D in equal-weight cells with the selected gear in the foreground colour. The
 * density parameter receives the layout scale, and surfaceWidthPx is one slot width in dp.
 */
@Composable
private fun IvoryScaleGearPanel(
    rect: IvoryScaleRect,
    surfaceWidthPx: Float,
    gear: String?,
    fontSizeSp: Float,
    isLandscape: Boolean,
    density: Float,
) {
    // Panel is 180x42 design units in the wide layout or 78x40 otherwise, centred in the first
    // slot.
    val panelWidth = (if (isLandscape) 180f else 78f) * density
    val panelHeight = (if (isLandscape) 42f else 40f) * density
    Row(
        modifier = Modifier
            .offset(
                x = (rect.x + (surfaceWidthPx - panelWidth) * 0.5f).dp,
                y = (rect.y + (rect.height - panelHeight) * 0.5f).dp,
            )
            .requiredSize(panelWidth.dp, panelHeight.dp)
            .clearAndSetSemantics {
                contentDescription = "挡位"
                // A null gear is announced as the placeholder, and all four letters stay muted.
                stateDescription = gear ?: "暂无数据"
            },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        listOf("P", "R", "N", "D").forEachIndexed { index, item ->
            if (index > 0) Spacer(Modifier.requiredSize((4f * density).dp, 1.dp))
            val selected = item == gear
            MaodouText(
                text = item,
                color = if (selected) IvoryScaleForeground else IvoryScaleMuted,
                fontSize = fontSizeSp.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                textAlign = TextAlign.Center,
                fontFamily = MaodouFonts.text,
                modifier = Modifier.weight(1f),
                style = TextStyle(fontFamily = MaodouFonts.text, fontFeatureSettings = "tnum"),
            )
        }
    }
}

/**
 * Draws one status value centred in slot lineIndex. Slot 1 gets a fixed-size box; other slots use
 * the full slot width and row height.
 */
@Composable
private fun IvoryScaleStatusText(
    rect: IvoryScaleRect,
    surfaceWidthPx: Float,
    lineIndex: Int,
    text: String,
    active: Boolean,
    stateDescription: String,
    fontSizeSp: Float,
    isLandscape: Boolean,
    density: Float,
) {
    // Only slot 1 (temperature) uses a fixed box: 150x43 units in the wide layout, 90x40
    // otherwise.
    val textWidthPx = if (lineIndex == 1) (if (isLandscape) 150f else 90f) * density else surfaceWidthPx
    val textHeightPx = if (lineIndex == 1) (if (isLandscape) 43f else 40f) * density else rect.height
    val xOffset = lineIndex * surfaceWidthPx
    Box(
        modifier = Modifier
            .offset(
                x = (rect.x + xOffset + (surfaceWidthPx - textWidthPx) * 0.5f).dp,
                y = (rect.y + (rect.height - textHeightPx) * 0.5f).dp,
            )
            .requiredSize(textWidthPx.dp, textHeightPx.dp)
            .clearAndSetSemantics {
                contentDescription = stateDescription
                // Inactive values stay visible in the muted colour, but screen readers hear the
                // placeholder instead.
                this.stateDescription = if (active) text else "暂无数据"
            },
        contentAlignment = Alignment.Center,
    ) {
        MaodouText(
            text = text,
            color = if (active) IvoryScaleForeground else IvoryScaleMuted,
            fontSize = fontSizeSp.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Clip,
            textAlign = TextAlign.Center,
            style = TextStyle(fontFamily = MaodouFonts.text, fontFeatureSettings = "tnum"),
        )
    }
}

/**
 * Fills the fourth status slot with the battery icon and percentage text, spaced 4 dp apart and
 * centred horizontally. Colour follows the battery tone.
 */
@Composable
private fun IvoryScaleBatteryPanel(
    frame: IvoryScaleRect,
    panelWidth: Float,
    presentation: IvoryScalePresentation,
    fontSize: Float,
    landscape: Boolean,
    scale: Float,
) {
    val batteryFrameWidth = if (landscape) {
        72f * scale
    } else {
        34f * scale
    }
    val batteryFrameHeight = if (landscape) {
        34f * scale
    } else {
        18f * scale
    }
    val batteryColor = when (presentation.batteryTone) {
        // A NORMAL tone from a missing reading is muted, so "0%" does not look like a real level.
        IvoryScaleBatteryTone.NORMAL -> if (presentation.batteryPercent == null) IvoryScaleMuted else IvoryScaleForeground
        IvoryScaleBatteryTone.LOW -> IvoryScaleLowBattery
        IvoryScaleBatteryTone.CRITICAL -> IvoryScaleCriticalBattery
    }
    Row(
        modifier = Modifier
            .offset((frame.x + 3f * panelWidth).dp, frame.y.dp)
            .requiredSize(panelWidth.dp, frame.height.dp)
            .clearAndSetSemantics {
                // The reader text comes from the percent itself, not batteryText, so a missing
                // value is announced as the placeholder rather than 0%.
                contentDescription = "当前电量"
                stateDescription = presentation.batteryPercent?.let { "$it%" } ?: "暂无数据"
            },
        horizontalArrangement = Arrangement.spacedBy(4f.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IvoryScaleBatteryIcon(
            percent = presentation.batteryPercent,
            color = batteryColor,
            modifier = Modifier.requiredSize(batteryFrameWidth.dp, batteryFrameHeight.dp),
        )
        MaodouText(
            text = presentation.batteryText,
            style = TextStyle(
                fontFamily = MaodouFonts.text,
                fontFeatureSettings = "tnum",
            ),
            color = batteryColor,
            fontSize = fontSize.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
        )
    }
}

/**
 * Draws the tinted battery frame image, then a same-colour fill bar whose width follows the
 * charge.
 */
@Composable
private fun IvoryScaleBatteryIcon(
    percent: Int?,
    color: Color,
    modifier: Modifier = Modifier,
) {
    Box(modifier = modifier) {
        Image(
            painter = painterResource(R.drawable.blue_orbit_battery_frame),
            contentDescription = null,
            contentScale = ContentScale.FillBounds,
            colorFilter = ColorFilter.tint(color),
            modifier = Modifier.fillMaxSize(),
        )
        // Null reads as 0, so no fill is drawn; the clamp keeps values outside 0..100 inside the
        // frame.
        val fraction = ((percent ?: 0) / 100f).coerceIn(0f, 1f)
        if (fraction > 0f) {
            // Measures the icon box so the fill can be placed as fractions of its size.
            BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
                val iconWidth = maxWidth
                val iconHeight = maxHeight
                // Fill width is the full fill span times the charge, e.g. 50% draws half the span
                // from the left edge of the fill area.
                Box(
                    modifier = Modifier
                        .offset(
                            x = iconWidth * batteryFillLeftFraction,
                            y = iconHeight * batteryFillTopFraction,
                        )
                        .requiredSize(
                            width = iconWidth * (batteryFillRightFraction - batteryFillLeftFraction) * fraction,
                            height = iconHeight * (batteryFillBottomFraction - batteryFillTopFraction),
                        )
                        .background(color),
                )
            }
        }
    }
}

// Battery icon content: the tinted battery image is clipped to a fill window whose
// width follows the given scale, while the image itself keeps the full box size.
@Composable
private fun BoxWithConstraintsScope.IvoryScaleBatteryIconContent(
    scale: Float,
    tint: Color,
) {
    // The fill window keeps the full height share and is scaled only horizontally, so charge
    // shrinks it from the right.
    val boxWidth = maxWidth
    val boxHeight = maxHeight
    val contentWidth = maxWidth * 0.74516654f * scale
    val contentHeight = maxHeight * 0.7000001f
    val insetX = maxWidth * 0.069863774f
    val insetY = maxHeight * 0.1499864f
    val notchInteriorCorner = min(contentHeight * 0.11f, contentWidth * 0.5f)

    Box(
        modifier = Modifier
            .offset(insetX, insetY)
            .requiredSize(contentWidth, contentHeight)
            .clip(RoundedCornerShape(notchInteriorCorner)),
    ) {
        // wrapContentSize with unbounded = true lets the image keep the full box size inside the
        // smaller window, and the negative offset realigns it with the outer box.
        Image(
            painter = painterResource(R.drawable.blue_orbit_battery),
            contentDescription = null,
            modifier = Modifier
                .wrapContentSize(Alignment.TopStart, true)
                .offset(-insetX, -insetY)
                .requiredSize(boxWidth, boxHeight),

            contentScale = ContentScale.FillBounds,
            colorFilter = ColorFilter.tint(tint),
        )
    }
}

/**
 * Places content at an absolute rect in the parent's dp space; the caller's modifier is applied
 * before the offset and size.
 */
@Composable
private fun IvoryScaleFrame(
    rect: IvoryScaleRect,
    alignment: Alignment,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    Box(
        modifier = modifier
            .offset(rect.x.dp, rect.y.dp)
            .requiredSize(rect.width.dp, rect.height.dp),
        contentAlignment = alignment,
    ) {
        content()
    }
}

private fun setIvoryScaleNavigationTextState(
    state: MutableFloatState,
    value: Float,
) {
    state.floatValue = value
}

/**
 * Fractions of the battery icon's width and height that bound the fill area; right minus left is
 * the share of width covered at 100%.
 */
private const val batteryFillLeftFraction = 1.3847f / 19.82f
private const val batteryFillTopFraction = 1.38449f / 9.23077f
private const val batteryFillRightFraction = (1.3847f + 14.7692f) / 19.82f
private const val batteryFillBottomFraction = (1.38449f + 6.46154f) / 9.23077f

/**
 * Fixed label first, then distance and road separated by spaces, skipping nulls; used as the
 * navigation HUD's merged description.
 */
private fun navigationAccessibilityText(navigation: IvoryScaleNavigation): String =
    listOfNotNull("导航指引", navigation.distanceText, navigation.roadText).joinToString(" ")
