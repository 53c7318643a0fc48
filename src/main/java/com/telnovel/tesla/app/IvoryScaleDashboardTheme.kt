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

const val IvoryScaleDashboardThemeId = "ivory-scale"

val IvoryScaleDashboardRequirements: Set<ThemeDataRequirement> = setOf(
    ThemeDataRequirement.WEATHER,
    ThemeDataRequirement.SPEED,
    ThemeDataRequirement.VEHICLE,
    ThemeDataRequirement.CLOCK,
    ThemeDataRequirement.NAVIGATION
)

fun ivoryScaleLayout(
    width: Float,
    height: Float,
    insets: IvoryScaleInsets = IvoryScaleInsets()
): IvoryScaleLayout {
    require(width > 0f && height > 0f)
    val left = insets.left.coerceIn(0f, width)
    val top = insets.top.coerceIn(0f, height)
    val right = insets.right.coerceAtLeast(0f)
    val bottom = insets.bottom.coerceAtLeast(0f)
    // The floor of 1 keeps the usable size positive even when insets exceed the view.
    val usableWidth = (width - left - right).coerceAtLeast(1f)
    val usableHeight = (height - top - bottom).coerceAtLeast(1f)
    // A square usable area counts as portrait.
    val isLandscape = usableWidth > usableHeight
    // Rects below are given in design units of a 1000x562 (landscape) or 390x740 (portrait) canvas.
    val designWidth = if (isLandscape) 1000f else 390f
    val designHeight = if (isLandscape) 562f else 740f
    // The smaller ratio keeps the whole canvas visible. For example, a usable area of 2000x1000 in
    // landscape gives min(2.0, 1.78) = 1.78. The floor keeps scale positive.
    val scale = minOf(usableWidth / designWidth, usableHeight / designHeight).coerceAtLeast(0.01f)
    // The leftover space is split evenly, so the canvas is centred inside the insets.
    val originX = left + (usableWidth - designWidth * scale) / 2f
    val originY = top + (usableHeight - designHeight * scale) / 2f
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
    val weather = if (isLandscape) {
        // The weather rect is 0.75 design units tall. Portrait has no weather rect.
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
    // The panel sits just below the ruler and stretches to the ruler's right edge. In landscape, y
    // = 237 + 94 + 16 = 347 and width = 367 + 595 - 367 = 595. In portrait, y = 520 and width =
    // 149.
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
 * The full scale is 160 in the display unit. For example, 80 gives 0.5. NaN or infinity gives 0.
 */
fun ivoryScaleProgress(speed: Double): Double =
    if (speed.isFinite()) (speed / 160.0).coerceIn(0.0, 1.0) else 0.0

fun ivoryScaleRulerGeometry(width: Float, height: Float, progress: Float): IvoryScaleRulerGeometry {
    // The track is inset 2 on each side.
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

fun ivoryScaleTickX(width: Float, index: Int, divisions: Int): Float {
    require(index in 0..divisions && divisions > 0)
    val trackWidth = (width - 4f).coerceAtLeast(0f)
    // Ticks run from 2 to width - 2. For example, width 404 with 4 divisions puts index 1 at 102.
    return trackWidth * index / divisions + 2f
}

fun ivoryScaleLabelLeft(width: Float, index: Int): Float {
    require(index in 0..4)
    val tickX = ivoryScaleTickX(width, index, 4)
    // The label is 46 wide and centred on its tick. The upper clamp comes last, so it wins when
    // width < 46.
    return (tickX - 23f).coerceAtLeast(0f).coerceAtMost(width - 46f)
}

fun ivoryScalePresentation(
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
        // A non-finite speed becomes null, which marks the speed as unavailable while it displays
        // as 0.
        snapshot.speedKilometersPerHour?.takeIf(Double::isFinite)
    } else {
        0.0
    }
    val speed = realSpeed?.coerceAtLeast(0.0) ?: 0.0
    val displaySpeed = ivoryScaleDistanceValue(speed, speedUnit)
    // The limit is ignored in preview, when invalid, or when not above 0. It is compared with the
    // speed in km/h, before unit conversion.
    val speedLimit = (snapshot.roadSpeedLimit?.takeIf {
        !previewEnabled && it.valid
    })?.kilometersPerHour?.takeIf { it > 0 }
    // Only P, R, N and D are accepted, case-insensitively. Preview falls back to D.
    val selectedGear = snapshot.gear?.uppercase(Locale.ROOT)?.takeIf { it in setOf("P", "R", "N", "D") }
        ?: if (previewEnabled) "D" else null
    val temperatureCelsius = outsideTemperatureCelsius?.takeIf(Double::isFinite)
        ?: if (previewEnabled) 24.0 else null
    val displayTemperature = temperatureCelsius?.let {
        // The speed unit also picks the temperature unit. For example, 24 °C becomes 75.2, shown
        // as "75°F".
        if (speedUnit == SpeedUnitPreference.KILOMETERS_PER_HOUR) it else it * 1.8 + 32.0
    }
    val temperatureSymbol = if (speedUnit == SpeedUnitPreference.KILOMETERS_PER_HOUR) "°C" else "°F"
    val temperatureText = displayTemperature?.let {
        String.format(locale, "%.0f%s", it, temperatureSymbol)
    } ?: "0$temperatureSymbol"
    val batteryPercent = snapshot.batteryPercent?.coerceIn(0, 100) ?: if (previewEnabled) 78 else null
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

fun ivoryScaleNavigation(
    snapshot: ThemeDataSnapshot,
    speedUnit: SpeedUnitPreference,
    dataAccessEnabled: Boolean,
    presentationActive: Boolean,
    previewEnabled: Boolean
): IvoryScaleNavigation {
    val maneuver = snapshot.mapManeuver
    // Preview shows a placeholder only when there is no real maneuver. It then ignores
    // presentationActive and dataAccessEnabled.
    val previewNavigation = previewEnabled && maneuver == null
    // A real maneuver needs artwork and a finite, non-negative distance.
    val maneuverVisible = snapshot.navigationActive &&
            maneuver?.artwork != null &&
            maneuver.remainingMeters.isFinite() &&
            maneuver.remainingMeters >= 0.0
    val visible = previewNavigation || (
        presentationActive &&
            dataAccessEnabled &&
            maneuverVisible
        )
    if (!visible) {
        return IvoryScaleNavigation(false, IvoryScaleArtwork(IvoryScaleArtworkKind.NONE), null, null)
    }
    val previewManeuver = maneuver == null
    val artwork = ivoryScaleArtwork(maneuver?.artwork ?: navigationManeuverArtwork("turn_right"))
    val distance = ivoryScaleManeuverDistanceText(
        if (previewManeuver) 120.0 else checkNotNull(maneuver).remainingMeters,
        speedUnit
    )
    return IvoryScaleNavigation(
        true,
        artwork,
        distance,
        maneuver?.instruction?.takeIf { it.isNotEmpty() }
    )
}

fun ivoryScaleArtwork(type: String): IvoryScaleArtwork =
    ivoryScaleArtwork(navigationManeuverArtwork(type))

private fun ivoryScaleArtwork(artwork: ManeuverArtworkSnapshot?): IvoryScaleArtwork {
    val resource = navigationManeuverFallbackResource(artwork)
    return if (resource != null) {
        // Without a fallback resource, the artwork snapshot is dropped and the kind is NONE.
        IvoryScaleArtwork(IvoryScaleArtworkKind.PROJECT_ASSET, resource, artwork)
    } else {
        IvoryScaleArtwork(IvoryScaleArtworkKind.NONE)
    }
}

fun ivoryScaleManeuverDistanceText(
    distanceMeters: Double,
    speedUnit: SpeedUnitPreference
): String = navigationManeuverDistanceText(distanceMeters, speedUnit)

fun ivoryScaleBatteryTone(percent: Int?): IvoryScaleBatteryTone = when {
    // Unknown battery shows the normal tone. Below 10 is critical, and 10–19 is low.
    percent == null -> IvoryScaleBatteryTone.NORMAL
    percent < 10 -> IvoryScaleBatteryTone.CRITICAL
    percent < 20 -> IvoryScaleBatteryTone.LOW
    else -> IvoryScaleBatteryTone.NORMAL
}

private fun ivoryScaleDistanceValue(value: Double, speedUnit: SpeedUnitPreference): Double =
    if (speedUnit == SpeedUnitPreference.KILOMETERS_PER_HOUR) value
    else value * IvoryScaleMilesPerKilometer

private const val IvoryScaleMilesPerKilometer = 0.6213711922

private val IvoryScaleBackground = Color(0xFFF5F2EA)
private val IvoryScaleForeground = Color(0xFF090A08)
private val IvoryScaleMuted = Color(0xFF8D8C85)
private val IvoryScaleTrack = Color(0xFFC8C5BD)
private val IvoryScaleAccent = Color(0xFFFF3A20)
private val IvoryScaleWarning = Color(0xFFCA251A)
private val IvoryScaleCriticalBattery = Color(0xFFFF4A4A)
private val IvoryScaleLowBattery = Color(0xFFFFE100)
