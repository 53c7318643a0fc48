/*
 * Draws the ravine dashboard: a full-screen runtime-shader flight through a procedurally carved
 * canyon, with a large speed readout and a four-slot status row on top. Pure functions turn a
 * ThemeDataSnapshot into a RavinePresentation of display strings and flags, and turn the window
 * size plus safe insets into a RavineLayout of dp positions scaled from a fixed design canvas.
 * RavineDashboardTheme turns the presentation into a RavineMotionTarget, and rememberRavineMotion
 * eases a RavineMotion toward that target from a frame loop. The shader scene reads the motion as
 * uniforms on every draw. The HUD composables read only the presentation and the layout.
 */
package com.telnovel.tesla.app

import android.animation.ValueAnimator
import android.graphics.RuntimeShader
import android.graphics.Typeface
import android.os.Build
import androidx.annotation.RequiresApi
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.Shader
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import com.telnovel.tesla.R
import com.telnovel.tesla.model.PresentationSource
import com.telnovel.tesla.model.SpeedUnitPreference
import com.telnovel.tesla.model.ThemeDataRequirement
import com.telnovel.tesla.model.ThemeDataSnapshot
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.theme.MaodouFonts
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.round
import kotlin.math.sin
import kotlinx.coroutines.isActive

/**
 * Identifier string for this theme.
 */
const val RavineDashboardThemeId = "ravine"

private val RavineBackground = Color.Black
private val RavineForeground = Color.White
/**
 * Grey used for unselected gears, values that are not known, and a battery whose percentage is
 * absent.
 */
private val RavineSecondary = Color(0xFF909094)
/**
 * Tint for the battery icon and text when ravineBatteryTone reports LOW (10–19 %).
 */
private val RavineLowBattery = Color(0xFFFFE100)
/**
 * Tint for the battery when ravineBatteryTone reports CRITICAL (below 10 %).
 */
private val RavineCriticalBattery = Color(0xFFFF4A4A)

/**
 * Bold platform monospace family, built on first access and then reused; only the gear letters in
 * RavineGearPanel use it.
 */
private val RavineMonospaceFont by lazy {
    val typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
    FontFamily(typeface)
}

/**
 * Snapshot data categories the theme declares it needs: speed, vehicle, clock, navigation and
 * weather.
 */
internal val RavineDashboardRequirements = setOf(
    ThemeDataRequirement.SPEED,
    ThemeDataRequirement.VEHICLE,
    ThemeDataRequirement.CLOCK,
    ThemeDataRequirement.NAVIGATION,
    ThemeDataRequirement.WEATHER,
)


/**
 * Geometry produced by ravineLayout. Every position and size is in dp relative to the composable's
 * top-left corner. scale converts design units (1000×562 landscape, 390×740 portrait) to dp.
 * panelLefts and panelWidths always hold four entries, one per status-row slot, and
 * RavineStatusRow indexes them 0..3.
 */
internal data class RavineLayout(
    val contentLandscape: Boolean,
    val scale: Float,
    val hasSideMetrics: Boolean,
    val safeLeft: Float,
    val safeTop: Float,
    val safeWidth: Float,
    val safeHeight: Float,
    val speedFontSize: Float,
    val rowLeft: Float,
    val rowTop: Float,
    val rowWidth: Float,
    val rowHeight: Float,
    val panelLefts: List<Float>,
    val panelWidths: List<Float>,
    val showBatteryText: Boolean,
)

/**
 * Fits the design canvas into the safe area and places the status row beneath the speed. Example
 * with a 1000×562 window, no insets and preview appearance off: the layout is landscape and scale
 * = min(1000/1000, 562/562) = 1. sideScale = 880, which is at least 794, so hasSideMetrics is
 * true. The four panels are 180/150/130/190 wide with a gap of max(48, (880−650)/3) ≈ 76.7, which
 * puts them at 0, 256.7, 483.3 and 690 before the 60-unit padding is added.
 */
internal fun ravineLayout(
    width: Float,
    height: Float,
    insets: RavineInsets = RavineInsets(0f, 0f, 0f, 0f),
    previewAppearanceEnabled: Boolean = false,
): RavineLayout {
    // Zero or negative sizes throw here, so callers must only pass measured, non-empty bounds.
    require(width > 0f && height > 0f)
    // Only the left and top insets are capped to the window, because they become offsets. The
    // right and bottom insets only shrink the safe size, and that size is floored at 1 dp so the
    // scale division below never sees zero.
    val safeLeft = insets.left.coerceAtLeast(0f).coerceAtMost(width)
    val safeTop = insets.top.coerceAtLeast(0f).coerceAtMost(height)
    val safeRight = insets.right.coerceAtLeast(0f)
    val safeBottom = insets.bottom.coerceAtLeast(0f)
    val safeWidth = (width - safeLeft - safeRight).coerceAtLeast(1f)
    val safeHeight = (height - safeTop - safeBottom).coerceAtLeast(1f)
    val contentLandscape = width > height
    val contentWidth = if (contentLandscape) 1000f else 390f
    val contentHeight = if (contentLandscape) 562f else 740f
    // Uniform fit: the tighter of the two axis ratios wins, so the whole design canvas stays
    // inside the safe area. The 0.01 floor keeps the later divisions by scale finite.
    val scale = maxOf(0.01f, minOf(safeWidth / contentWidth, safeHeight / contentHeight))
    // Width left for the row after 60 design units on each side, expressed in design units. Side
    // metrics need at least 794 of them, and preview appearance never uses them.
    val sideScale = (width - 120f) / scale
    val hasSideMetrics = !previewAppearanceEnabled && contentLandscape && sideScale >= 794f
    val baseLeft = if (hasSideMetrics) {
        width * 0.5f - width / scale * scale * 0.5f
    } else {
        safeLeft + safeWidth * 0.5f - contentWidth * scale * 0.5f
    }
    val verticalBase = safeTop + safeHeight * 0.5f - contentHeight * scale * 0.5f
    // Outside preview appearance the row drops 10 dp, converted to design units so the shift stays
    // constant after scaling.
    val previewShift = if (previewAppearanceEnabled) 0f else 10f / scale
    val rowPadding = if (hasSideMetrics) 60f / scale else if (contentLandscape) 39f else 24f
    val rowAnchor = if (contentLandscape) 490f else 590f
    val rowWidthUnits = if (hasSideMetrics) sideScale else if (contentLandscape) 923f else 342f
    val rowTopRaw = verticalBase + (rowAnchor + previewShift) * scale
    // In landscape the row is pulled up so it ends 24 above the safe bottom, and it never rises
    // above safeTop. With the 1000×562 example, raw 500 is capped to 562 − 66 − 24 = 472.
    val rowTop = if (contentLandscape) {
        val bottomLimit = safeTop + safeHeight - 66f * scale - if (previewAppearanceEnabled) 24f * scale else 24f
        minOf(rowTopRaw, bottomLimit).coerceAtLeast(safeTop)
    } else {
        rowTopRaw
    }
    // Battery text is shown only when the row is wider than 600 design units. The plain portrait
    // row (342) therefore shows only the icon.
    val showBatteryText = rowWidthUnits > 600f
    val panelWidths: List<Float>
    val panelLefts: MutableList<Float>
    if (hasSideMetrics) {
        panelWidths = listOf(180f, 150f, 130f, 190f)
        // Side-metrics mode: fixed panel widths, with the spare width split into three gaps of at
        // least 48 units. Positions accumulate as a running sum.
        val panelGap = maxOf(48f, (sideScale - panelWidths.sum()) / 3f)
        var local = 0f
        panelLefts = panelWidths.map { panelWidth ->
            val position = local
            local += panelWidth + panelGap
            position
        }.toMutableList()
    } else {
        // Equal-width mode: the row width minus six 24-unit margins is split four ways, with
        // panels 48 apart. Portrait example: (342 − 144)/4 = 49.5, giving lefts 0, 97.5, 195 and
        // 292.5.
        val panelWidth = maxOf(0f, (rowWidthUnits - 24f * 6f) / 4f)
        panelWidths = List(4) { panelWidth }
        panelLefts = MutableList(4) { index -> index * (panelWidth + 48f) }
    }
    return RavineLayout(
        contentLandscape = contentLandscape,
        scale = scale,
        hasSideMetrics = hasSideMetrics,
        safeLeft = safeLeft,
        safeTop = safeTop,
        safeWidth = safeWidth,
        safeHeight = safeHeight,
        speedFontSize = ravineAdaptiveSpeedFontSize(width, height),
        rowLeft = baseLeft + rowPadding * scale,
        rowTop = rowTop,
        rowWidth = rowWidthUnits * scale,
        rowHeight = 66f * scale,
        panelLefts = panelLefts.map { baseLeft + (rowPadding + it) * scale },
        panelWidths = panelWidths.map { it * scale },
        showBatteryText = showBatteryText,
    )
}

/**
 * Speed font size in dp, taken from the raw window size rather than the layout scale. Landscape
 * 1000×562 gives min(562·200/430 ≈ 261.4, 200) = 200, then × 0.82 = 164. Portrait 390×740 gives
 * round(172.3) = 172, then × 0.82 ≈ 141.
 */
internal fun ravineAdaptiveSpeedFontSize(width: Float, height: Float): Float {
    val density = if (width > height) 200f else 190f
    return round(minOf(minOf(width, height) * density / 430f, density)) * 0.82f
}



/**
 * Turns raw snapshot values into display-ready text and flags. Live values are used when data
 * access is on or preview is on. With both flags off, speed is fixed at 0.0 and gear, temperature
 * and battery are null. Preview fills gaps with fixed sample values (gear D, 24 °C, 78 %).
 */
internal fun ravinePresentation(
    snapshot: ThemeDataSnapshot,
    speedUnit: SpeedUnitPreference,
    dataAccessEnabled: Boolean,
    previewEnabled: Boolean = snapshot.presentationSource == PresentationSource.PREVIEW_DEFAULT,
    zoneId: ZoneId = ZoneId.systemDefault(),
    locale: Locale = Locale.getDefault(),
): RavinePresentation {
    val demoOrPreview = dataAccessEnabled || previewEnabled
    val speedKilometersPerHour = if (demoOrPreview) {
        // Non-finite speeds become null, which leaves speedKnown false unless preview is on.
        snapshot.speedKilometersPerHour?.takeIf { it.isFinite() }
    } else {
        0.0
    }
    val visibleSpeed = speedKilometersPerHour?.coerceAtLeast(0.0) ?: 0.0
    val displaySpeed = if (speedUnit == SpeedUnitPreference.KILOMETERS_PER_HOUR) {
        visibleSpeed
    } else {
        // Any unit other than km/h converts to miles per hour. For example, 100 km/h × 0.62137 ≈
        // 62.1.
        RavineMilesPerKilometer * visibleSpeed
    }
    val acceleration = if (demoOrPreview) {
        snapshot.accelerationMetersPerSecondSquared?.takeIf { it.isFinite() } ?: 0.0
    } else {
        0.0
    }
    // A speed limit counts only for live data outside preview, and only when it is flagged valid
    // with a positive km/h value. Otherwise overLimit stays false.
    val limit = snapshot.roadSpeedLimit?.takeIf {
        !previewEnabled && dataAccessEnabled && it.valid && (it.kilometersPerHour ?: 0) > 0
    }
    val limitKilometersPerHour = limit?.kilometersPerHour
    val gear = if (demoOrPreview) {
        // Gear is upper-cased with the root locale so that locales with special casing rules
        // cannot change the letter. Anything outside P/R/N/D is treated as absent.
        snapshot.gear?.uppercase(Locale.ROOT)?.takeIf { it in setOf("P", "R", "N", "D") }
            ?: "D".takeIf { previewEnabled }
    } else {
        null
    }
    val weather = if (demoOrPreview) snapshot.weather?.temperatureCelsius?.takeIf { it.isFinite() } ?: 24.0.takeIf { previewEnabled } else null
    val displayTemperature = weather?.let {
        // Temperature follows the speed unit choice. Non-metric output uses Fahrenheit: 24 °C ×
        // 1.8 + 32 = 75.2, which the "%.0f" format below renders as "75°F".
        if (speedUnit == SpeedUnitPreference.KILOMETERS_PER_HOUR) it else it * 1.8 + 32.0
    }
    val temperatureUnit = if (speedUnit == SpeedUnitPreference.KILOMETERS_PER_HOUR) "°C" else "°F"
    val timeText = if (demoOrPreview) {
        ravineTimeText(snapshot.clock, zoneId, locale)
    } else if (previewEnabled) {
        "12:48"
    } else {
        "--:--"
    }
    val batteryPercent = if (demoOrPreview) {
        // Battery values are clamped to 0..100. When the percentage is missing, the preview
        // fallback applies only while preview is on.
        snapshot.batteryPercent?.coerceIn(0, 100) ?: 78.takeIf { previewEnabled }
    } else {
        null
    }
    val vehicle = dashboardVehiclePresentation(snapshot)
    return RavinePresentation(
        speed = displaySpeed.toFloat(),
        speedKnown = speedKilometersPerHour != null || previewEnabled,
        speedKilometersPerHour = visibleSpeed,
        acceleration = acceleration,
        gear = gear,
        temperatureText = displayTemperature?.let { String.format(locale, "%.0f%s", it, temperatureUnit) }
            ?: "0$temperatureUnit",
        temperatureKnown = displayTemperature != null,
        timeText = timeText,
        timeKnown = demoOrPreview,
        batteryPercent = batteryPercent,
        batteryText = batteryPercent?.let { "$it%" } ?: "0%",
        batteryTone = ravineBatteryTone(batteryPercent),
        overLimit = limitKilometersPerHour != null && visibleSpeed > limitKilometersPerHour,
        vehicle = vehicle,
    )
}

/**
 * Formats the clock as the locale's short time pattern in the given zone. Because the zone is
 * applied, a UTC Instant shows local wall-clock time.
 */
internal fun ravineTimeText(
    instant: Instant,
    zoneId: ZoneId,
    locale: Locale,
): String {
    return DateTimeFormatter
        .ofLocalizedTime(FormatStyle.SHORT)
        .withLocale(locale)
        .withZone(zoneId)
        .format(instant)
}

/**
 * Thresholds: null or 20 and above → NORMAL; 10–19 → LOW; below 10 → CRITICAL. For example, 15
 * gives LOW and 9 gives CRITICAL.
 */
internal fun ravineBatteryTone(percent: Int?): RavineBatteryTone = when {
    percent == null || percent >= 20 -> RavineBatteryTone.NORMAL
    percent < 10 -> RavineBatteryTone.CRITICAL
    else -> RavineBatteryTone.LOW
}

/**
 * Bounds the animation speed to 0..220 km/h. NaN and infinities give 0, so an unknown speed parks
 * the camera.
 */
internal fun ravineSpeed(speed: Double): Double {
    return if (speed.isFinite()) speed.coerceIn(0.0, 220.0) else 0.0
}

/**
 * Frame-rate-independent exponential approach toward target, with the gap shrinking by
 * exp(−rate·dt). At rate 4 and dt 0.05 the gap keeps about 82 %, so moving from 0 toward 100
 * reaches about 18.1. A negative dt is treated as 0.
 */
internal fun ravineSmooth(value: Double, target: Double, dt: Double, rate: Double): Double {
    return target + (value - target) * exp(-rate * max(0.0, dt))
}

/**
 * Distance the camera moves in one step: a 1.2 units/s base drift plus 3 % of the target speed
 * times elapsed time, plus a term for the lag the smoothing has not yet closed. With value equal
 * to target = 100 and dt = 0.05, the result is 0.06 + 0.15 = 0.21.
 */
internal fun ravineTravel(value: Double, target: Double, dt: Double): Double {
    val elapsed = max(0.0, dt)
    val lag = value - target
    val response = 1.0 - exp(-4.0 * elapsed)
    return 1.2 * elapsed + (target * elapsed + lag * response / 4.0) * 0.03
}

/**
 * Lateral centre line of the canyon at depth z. The shader's ravineCenter uses the same constants,
 * so the two must be changed together.
 */
internal fun ravineCenter(z: Double): Double {
    return 3.0 * sin(z * 0.035) + 1.2 * sin(z * 0.083)
}

/**
 * CPU copy of the shader's ravineHeight field; it takes the offset from the centre line and the
 * depth. The wall term grows as the 2.5 power of the offset: 34 at 24 units off-centre, about 6 at
 * 12. broadWaves adds gentle undulation, and density shifts the frequency of the corrugation
 * ridges.
 */
internal fun ravineHeight(xPosition: Double, zPosition: Double, density: Double): Double {
    val offset = xPosition - ravineCenter(zPosition)
    val broadWaves =
        0.52 * sin(zPosition * 0.24 + sin(offset * 0.34)) +
            0.27 * sin(zPosition * 0.53 - offset * 0.47) +
            0.13 * sin(zPosition * 1.17 + offset * 0.91)
    val wall = 34.0 * (abs(offset) / 24.0).pow(2.5)
    val corrugation = 0.80 + 0.20 * sin(zPosition * (0.65 + density * 0.18) + offset * 0.30 + broadWaves * 2.5)
    return wall * (corrugation + broadWaves * 0.22) + broadWaves * 0.60
}



/**
 * Derives animation targets from live values. Speed is clamped through ravineSpeed. A burst
 * happens only when the acceleration magnitude exceeds 0.2, and it rises linearly to a cap of 1 at
 * 3 m/s² (1.5 gives 0.5). A non-finite speed or acceleration gives a burst of 0.
 */
internal fun ravineMotionTarget(
    speed: Double,
    acceleration: Double,
    overLimit: Boolean,
): RavineMotionTarget {
    val validSpeed = speed.isFinite()
    val targetSpeed = ravineSpeed(speed)
    val burst = if (!validSpeed || !acceleration.isFinite() || abs(acceleration) <= 0.2) {
        0.0
    } else {
        (abs(acceleration) / 3.0).coerceAtMost(1.0)
    }
    return RavineMotionTarget(
        speed = targetSpeed,
        burst = burst,
        warning = if (overLimit) 1.0 else 0.0,
    )
}

/**
 * One animation step. The elapsed time is clamped to 0..0.05 s, so a long stall between frames
 * advances at most 50 ms. travel accumulates, while speed, burst and warning each ease toward the
 * target at their own rate.
 */
internal fun ravineAdvance(
    motion: RavineMotion,
    target: RavineMotionTarget,
    elapsedSeconds: Double,
): RavineMotion {
    val seconds = elapsedSeconds.coerceIn(0.0, 0.05)
    return RavineMotion(
        travel = motion.travel + ravineTravel(motion.speed, target.speed, seconds),
        speed = ravineSmooth(motion.speed, target.speed, seconds, 4.0),
        burst = ravineSmooth(motion.burst, target.burst, seconds, 6.0),
        warning = ravineSmooth(motion.warning, target.warning, seconds, 5.0),
    )
}

/**
 * Entry composable. It recomputes the presentation only when its inputs change, derives a motion
 * target from it, runs the motion loop, and lays out the shader background under the HUD inside
 * the measured bounds.
 */
@Composable
fun RavineDashboardTheme(
    snapshot: ThemeDataSnapshot,
    speedUnit: SpeedUnitPreference,
    modifier: Modifier = Modifier,
    dataAccessEnabled: Boolean = true,
    active: Boolean = true,
    previewEnabled: Boolean = snapshot.presentationSource == PresentationSource.PREVIEW_DEFAULT,
    previewAppearanceEnabled: Boolean = previewEnabled,
) {
    val presentation = remember(snapshot, speedUnit, dataAccessEnabled, previewEnabled) {
        ravinePresentation(snapshot, speedUnit, dataAccessEnabled, previewEnabled)
    }
    // Speed shown in the user's unit. The motion target below always uses km/h, so the canyon pace
    // does not depend on the display unit.
    val displayedSpeed = if (presentation.speedKnown) presentation.speed else 0f
    // Animation runs only while the theme is active and the system animator duration scale is
    // non-zero. Otherwise rememberRavineMotion snaps to the target.
    val canAnimate = active && ValueAnimator.areAnimatorsEnabled()
    val target = remember(presentation) {
        ravineMotionTarget(
            speed = if (presentation.speedKnown) presentation.speedKilometersPerHour else Double.NaN,
            acceleration = presentation.acceleration,
            overLimit = presentation.overLimit,
        )
    }
    val motion = rememberRavineMotion(target, canAnimate)
    val density = LocalDensity.current
    val layoutDirection = LocalLayoutDirection.current
    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .clipToBounds()
            .background(RavineBackground),
    ) {
        // RuntimeShader exists only from API 33. Older devices get an empty, labelled spacer on
        // the black background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            RavineRuntimeShaderScene(
                motion = motion,
                modifier = Modifier.fillMaxSize(),
            )
        } else {
            Spacer(
                modifier = Modifier
                    .fillMaxSize()
                    .clearAndSetSemantics { contentDescription = "Ravine shader requires Android 13 or newer" },
            )
        }
        // Preview appearance ignores system insets so that previews lay out the same everywhere.
        val safeInsets = if (previewAppearanceEnabled) {
            RavineInsets(0f, 0f, 0f, 0f)
        } else {
            ravineInsets(WindowInsets.safeDrawing, density, layoutDirection)
        }
        // maxWidth and maxHeight are Dp, so width and height are dp values, which matches the dp
        // units ravineLayout returns.
        val width = maxWidth.value
        val height = maxHeight.value
        val layout = remember(width, height, safeInsets, previewAppearanceEnabled) {
            ravineLayout(width, height, safeInsets, previewAppearanceEnabled)
        }
        RavineHud(
            layout = layout,
            presentation = presentation,
            displayedSpeed = displayedSpeed,
            density = density,
        )
    }
}

/**
 * Holds the motion state and drives it from a frame loop keyed on target and active. A change to
 * either key cancels the old loop and starts a new one from the current state, so travel carries
 * on without jumping. The initial state copies the target so the first frame has nothing to ease.
 */
@Composable
private fun rememberRavineMotion(target: RavineMotionTarget, active: Boolean): RavineMotion {
    val motion = remember {
        mutableStateOf(
            RavineMotion(
                speed = target.speed,
                burst = target.burst,
                warning = target.warning,
            )
        )
    }
    LaunchedEffect(target, active) {
        // When inactive or when the target speed is zero, the values jump to the target and no
        // loop runs. travel is then left unchanged, so the scene stops moving.
        if (!active || target.speed == 0.0) {
            motion.value = motion.value.copy(
                speed = target.speed,
                burst = target.burst,
                warning = target.warning,
            )
            return@LaunchedEffect
        }
        var lastFrameTime = 0L
        var lastRenderTime = 0L
        while (isActive) {
            // lastFrameTime changes only on frames that advance, so a skipped frame's time rolls
            // into the next step. ravineAdvance still caps each step at 50 ms.
            withFrameNanos { now ->
                if (lastFrameTime == 0L) lastFrameTime = now
                // Advance the motion at most about 30 times per second.
                if (lastRenderTime != 0L && now - lastRenderTime < 33_333_333L) return@withFrameNanos
                motion.value = ravineAdvance(motion.value, target, (now - lastFrameTime) / 1_000_000_000.0)
                lastFrameTime = now
                lastRenderTime = now
            }
        }
    }
    return motion.value
}

/**
 * Converts the safe-drawing insets from pixels to dp values. It resolves left and right for the
 * current layout direction so that they match screen edges.
 */
private fun ravineInsets(
    value: WindowInsets,
    density: Density,
    layoutDirection: LayoutDirection,
): RavineInsets = with(density) {
    RavineInsets(
        left = value.getLeft(this, layoutDirection).toDp().value,
        top = value.getTop(this).toDp().value,
        right = value.getRight(this, layoutDirection).toDp().value,
        bottom = value.getBottom(this).toDp().value,
    )
}

/**
 * Draws the canyon with an AGSL RuntimeShader. The shader is compiled once per composition; if
 * compilation throws, runCatching yields null and a labelled spacer is shown instead.
 */
@RequiresApi(Build.VERSION_CODES.TIRAMISU)
@Composable
private fun RavineRuntimeShaderScene(
    motion: RavineMotion,
    modifier: Modifier = Modifier,
) {
    val shader = remember { runCatching { RuntimeShader(RavineShaderSource) }.getOrNull() }
    if (shader == null) {
        Spacer(
            modifier = modifier.clearAndSetSemantics {
                contentDescription = "Ravine runtime shader unavailable"
            },
        )
        return
    }
    // The brush ignores size and always returns the same shader instance, so uniforms set on that
    // instance in the draw block take effect for drawRect.
    val brush = remember(shader) {
        object : ShaderBrush() {
            override fun createShader(size: Size): Shader = shader
        }
    }
    Canvas(modifier = modifier) {
        // Uniform names must match the declarations in RavineShaderSource. Resolution is in pixels
        // because size comes from the draw scope.
        shader.setFloatUniform("resolution", size.width, size.height)
        shader.setFloatUniform("travel", motion.travel.toFloat())
        // Speed is normalised to 0..1 with 120 km/h as full scale; for example, 60 gives 0.5. The
        // shader uses it for field of view and ridge density.
        shader.setFloatUniform("speed", min(1.0, motion.speed / 120.0).toFloat())
        shader.setFloatUniform("burst", motion.burst.toFloat())
        shader.setFloatUniform("warning", motion.warning.toFloat())
        drawRect(brush = brush)
    }
}

/**
 * Centres the speed number in the safe area, then draws the status row as siblings positioned by
 * absolute offsets from the same origin.
 */
@Composable
private fun RavineHud(
    layout: RavineLayout,
    presentation: RavinePresentation,
    displayedSpeed: Float,
    density: Density,
) {
    Box(
        modifier = Modifier
            .offset(x = layout.safeLeft.dp, y = layout.safeTop.dp)
            .requiredSize(width = layout.safeWidth.dp, height = layout.safeHeight.dp),
        contentAlignment = Alignment.Center,
    ) {
        MaodouText(
            text = max(0, displayedSpeed.roundToInt()).toString(),
            modifier = Modifier.clearAndSetSemantics {
                contentDescription = "速度"
                stateDescription = if (presentation.speedKnown) {
                    max(0, displayedSpeed.roundToInt()).toString()
                } else {
                    "暂无数据"
                }
            },
            color = RavineForeground,
            maxLines = 1,
            fontSize = (layout.speedFontSize / density.fontScale).sp,
            fontWeight = FontWeight.Bold,
            fontFamily = dashboardSpeedFont,
            textAlign = TextAlign.Center,
            style = TextStyle(fontFamily = MaodouFonts.text, fontFeatureSettings = "tnum"),
        )
    }
    RavineStatusRow(layout, presentation, density)
}

/**
 * Fills the four row slots: gear panel or brand logo in 0, temperature in 1, time in 2, and
 * battery panel or sport badge in 3. Each panel centres itself inside its slot using panelLefts
 * and panelWidths.
 */
@Composable
private fun RavineStatusRow(
    layout: RavineLayout,
    presentation: RavinePresentation,
    density: Density,
) {
    // Text size in design units (34 landscape, 29 portrait) scaled to dp and freed from font
    // scaling. The gear, text and battery panels all use it.
    val fontSize =
        (if (layout.contentLandscape) 34f else 29f) * layout.scale / density.fontScale
    if (presentation.vehicle.gearDisplayEnabled) {
        RavineGearPanel(presentation.gear, fontSize, layout, 0)
    } else {
        val logoMaxHeight = if (layout.contentLandscape) 42f else 40f
        val logoMaxWidth = if (layout.contentLandscape) 180f else 78f
        // Logo box: the smaller of the two design limits, in dp, further capped by slot 0's width
        // and the row height so it fits in both directions.
        val cellSize = minOf(
            minOf(logoMaxWidth * layout.scale, logoMaxHeight * layout.scale),
            layout.panelWidths[0],
            layout.rowHeight,
        )
        DashboardBrandLogo(
            vehicle = presentation.vehicle,
            modifier = Modifier
                .offset(
                    x = (layout.panelLefts[0] + (layout.panelWidths[0] - cellSize) * 0.5f).dp,
                    y = (layout.rowTop + (layout.rowHeight - cellSize) * 0.5f).dp,
                )
                .requiredSize(cellSize.dp),
        )
    }
    RavineTextPanel(presentation.temperatureText, presentation.temperatureKnown, "温度", fontSize, layout, 1)
    RavineTextPanel(presentation.timeText, presentation.timeKnown, "当前时间", fontSize, layout, 2)
    if (presentation.vehicle.batteryDisplayEnabled) {
        RavineBatteryPanel(presentation, fontSize, layout, 3)
    } else {
        // Sport badge has a 3:1 aspect ratio. Its width is capped at three row heights, so its
        // height never exceeds the row.
        val sportWidth = minOf(layout.panelWidths[3], layout.rowHeight * 3f)
        val sportHeight = sportWidth / 3f
        DashboardBrandSport(
            vehicle = presentation.vehicle,
            modifier = Modifier
                .offset(
                    x = (layout.panelLefts[3] + (layout.panelWidths[3] - sportWidth) * 0.5f).dp,
                    y = (layout.rowTop + (layout.rowHeight - sportHeight) * 0.5f).dp,
                )
                .requiredSize(
                    width = sportWidth.dp,
                    height = sportHeight.dp,
                ),
        )
    }
}

@Composable
private fun RavineGearPanel(
    selected: String?,
    fontSize: Float,
    layout: RavineLayout,
    index: Int,
) {
    // Fixed design-unit box centred inside the slot. It can be wider than a narrow portrait slot,
    // in which case it overflows evenly on both sides.
    val width = (if (layout.contentLandscape) 180f else 78f) * layout.scale
    val height = (if (layout.contentLandscape) 42f else 40f) * layout.scale
    Box(
        modifier = Modifier
            .offset(
                x = (layout.panelLefts[index] + (layout.panelWidths[index] - width) * 0.5f).dp,
                y = (layout.rowTop + (layout.rowHeight - height) * 0.5f).dp,
            )
            .requiredSize(width = width.dp, height = height.dp)
            .clearAndSetSemantics {
                contentDescription = "挡位"
                stateDescription = selected ?: "暂无数据"
            },
        contentAlignment = Alignment.TopStart,
    ) {
        Row(
            modifier = Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The four letters share the width equally through weight; the selected one is bright
            // and the rest are grey. A null or unmatched selection leaves all four grey.
            listOf("P", "R", "N", "D").forEachIndexed { gearIndex, gear ->
                if (gearIndex > 0) {
                    Spacer(Modifier.requiredSize(width = (4f * layout.scale).dp, height = 1f.dp))
                }
                MaodouText(
                    text = gear,
                    modifier = Modifier.weight(1f),
                    color = if (gear == selected) RavineForeground else RavineSecondary,
                    maxLines = 1,
                    fontSize = fontSize.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = RavineMonospaceFont,
                    textAlign = TextAlign.Center,
                    style = TextStyle(
                        lineHeight = 1.2.em,
                        platformStyle = PlatformTextStyle(includeFontPadding = false),
                    ),
                )
            }
        }
    }
}

@Composable
private fun RavineTextPanel(
    text: String,
    known: Boolean,
    label: String,
    fontSize: Float,
    layout: RavineLayout,
    index: Int,
) {
    // Slot 1 (temperature) gets a fixed design width. The other slots take the full panel width;
    // dividing and then re-multiplying by scale returns panelWidths[index].
    val width = (if (index == 1) {
        if (layout.contentLandscape) {
            150f
        } else {
            90f
        }
    } else {
        layout.panelWidths[index] / layout.scale
    }) * layout.scale
    // Slot 1 uses a shorter design height; the other slots use 66, the full row height.
    val height = (if (index == 1) {
        if (layout.contentLandscape) {
            43f
        } else {
            40f
        }
    } else {
        66f
    }) * layout.scale
    Box(
        modifier = Modifier
            .offset(
                x = (layout.panelLefts[index] + (layout.panelWidths[index] - width) * 0.5f).dp,
                y = (layout.rowTop + (layout.rowHeight - height) * 0.5f).dp,
            )
            .requiredSize(width = width.dp, height = height.dp)
            .clearAndSetSemantics {
                contentDescription = label
                stateDescription = if (known) text else "暂无数据"
            },
        contentAlignment = Alignment.Center,
    ) {
        MaodouText(
            text = text,
            color = if (known) RavineForeground else RavineSecondary,
            maxLines = 1,
            fontSize = fontSize.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Clip,
            style = TextStyle(fontFamily = MaodouFonts.text, fontFeatureSettings = "tnum"),
        )
    }
}

@Composable
private fun RavineBatteryPanel(
    presentation: RavinePresentation,
    fontSize: Float,
    layout: RavineLayout,
    index: Int,
) {
    // Icon plus optional percentage text, centred as one group within the slot. Design sizes
    // switch between landscape and portrait, and the text is included only when showBatteryText is
    // set.
    val landscape = layout.contentLandscape
    val iconWidth = (if (landscape) 72f else 34f) * layout.scale
    val iconHeight = (if (landscape) 34f else 18f) * layout.scale
    val spacing = 2f * layout.scale
    val textWidth = (if (landscape) 111f else 59f) * layout.scale
    val textHeight = (if (landscape) 42f else 40f) * layout.scale
    val totalWidth = if (layout.showBatteryText) iconWidth + spacing + textWidth else iconWidth
    val contentLeft = layout.panelLefts[index] + (layout.panelWidths[index] - totalWidth) * 0.5f
    val color = when (presentation.batteryTone) {
        // NORMAL tone comes from both a null percent and 20 % or more, so null is checked here to
        // grey out the missing value.
        RavineBatteryTone.NORMAL -> if (presentation.batteryPercent == null) RavineSecondary else RavineForeground
        RavineBatteryTone.LOW -> RavineLowBattery
        RavineBatteryTone.CRITICAL -> RavineCriticalBattery
    }
    Box(
        modifier = Modifier
            .offset(x = contentLeft.dp, y = layout.rowTop.dp)
            .requiredSize(width = totalWidth.dp, height = layout.rowHeight.dp)
            .clearAndSetSemantics {
                contentDescription = "当前电量"
                stateDescription = presentation.batteryPercent?.let { "$it%" } ?: "暂无数据"
            },
        contentAlignment = Alignment.TopStart,
    ) {
        RavineBatteryIcon(
            percent = presentation.batteryPercent,
            color = color,
            modifier = Modifier
                .offset(y = ((layout.rowHeight - iconHeight) * 0.5f).dp)
                .requiredSize(width = iconWidth.dp, height = iconHeight.dp),
        )
        if (layout.showBatteryText) {
        Box(
            modifier = Modifier
                .offset(x = (iconWidth + spacing).dp, y = ((layout.rowHeight - textHeight) * 0.5f).dp)
                .requiredSize(width = textWidth.dp, height = textHeight.dp),
            contentAlignment = Alignment.Center,
        ) {
            MaodouText(
                text = presentation.batteryText,
                color = color,
                maxLines = 1,
                fontSize = fontSize.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Clip,
                style = TextStyle(fontFamily = MaodouFonts.text, fontFeatureSettings = "tnum"),
            )
        }
        }
    }
}

/**
 * Tints a frame image, then reveals a horizontally cropped copy of the full battery image whose
 * width is proportional to the charge. With 0 % or a null percent only the frame is drawn.
 */
@Composable
private fun RavineBatteryIcon(
    percent: Int?,
    color: Color,
    modifier: Modifier = Modifier,
) {
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        Image(
            painter = painterResource(R.drawable.blue_orbit_battery_frame),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.FillBounds,
            colorFilter = ColorFilter.tint(color),
        )
        val fillFraction = (percent ?: 0).coerceIn(0, 100) / 100f
        if (fillFraction > 0f) {
            BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
                // Fill rectangle placed at fixed fractions of the icon box. Its width scales
                // linearly with charge, so 50 % draws half of the full inner width.
                val fillWidth = maxWidth.value * 0.74516654f * fillFraction
                val fillLeft = maxWidth.value * 0.069863774f
                val fillTop = maxHeight.value * 0.14998640f
                val fillHeight = maxHeight.value * 0.7000001f
                Box(
                    modifier = Modifier
                        .offset(x = fillLeft.dp, y = fillTop.dp)
                        .requiredSize(width = fillWidth.dp, height = fillHeight.dp)
                        .clip(RoundedCornerShape(minOf(fillHeight * 0.11f, fillWidth * 0.5f).dp)),
                    contentAlignment = Alignment.TopStart,
                ) {
                    Image(
                        painter = painterResource(R.drawable.blue_orbit_battery),
                        contentDescription = null,
                        modifier = Modifier
                            .wrapContentSize(Alignment.TopStart, unbounded = true)
                            .offset(x = (-fillLeft).dp, y = (-fillTop).dp)
                            .requiredSize(width = this@BoxWithConstraints.maxWidth, height = this@BoxWithConstraints.maxHeight),
                        contentScale = ContentScale.FillBounds,
                        colorFilter = ColorFilter.tint(color),
                    )
                }
            }
        }
    }
}

/**
 * Miles per kilometre, used for the non-metric speed display.
 */
private const val RavineMilesPerKilometer = 0.6213711922

/**
 * AGSL source. It ray-marches the height field shared with ravineCenter and ravineHeight, from a
 * camera at depth travel that looks 9 units ahead along the centre line with a slight roll. It
 * takes up to 128 steps of clamp(gap·0.2, 0.025, 2) and gives up beyond 110 units. Hits are shaded
 * from a central-difference normal and fogged by exp(−d/48); misses glow faintly by closest
 * approach. Pixels needing 88–128 steps fade toward black. warning tints the colour up to 65 %
 * toward red.
 */
private const val RavineShaderSource = """
uniform float2 resolution;
uniform float travel;
uniform float speed;
uniform float burst;
uniform float warning;

float ravineCenter(float z) {
    return 3.0 * sin(z * 0.035) + 1.2 * sin(z * 0.083);
}

float ravineHeight(float2 p, float density) {
    float x = p.x - ravineCenter(p.y);
    float wave = sin(p.y * 0.24 + sin(x * 0.34)) * 0.52
               + sin(p.y * 0.53 - x * 0.47) * 0.27
               + sin(p.y * 1.17 + x * 0.91) * 0.13;
    float wall = 34.0 * pow(abs(x) / 24.0, 2.5);
    float ridges = 0.8 + 0.2 * sin(p.y * (0.65 + density * 0.18) + x * 0.30 + wave * 2.5);
    return wall * (ridges + wave * 0.22) + wave * 0.6;
}

half4 main(float2 fragCoord) {
    float2 uv = (fragCoord * 2.0 - resolution) / max(resolution.y, 1.0);
    uv.y = -uv.y;
    float roll = 0.075 + 0.018 * sin(travel * 0.025);
    uv = float2(cos(roll) * uv.x - sin(roll) * uv.y,
                sin(roll) * uv.x + cos(roll) * uv.y);
    float fov = 1.0 + 0.13 * speed + 0.035 * burst;
    float3 origin = float3(ravineCenter(travel), 6.0 + burst * 0.18, travel);
    float3 forward = normalize(float3(ravineCenter(travel + 9.0) - origin.x, -0.45, 9.0));
    float3 right = normalize(cross(float3(0.0, 1.0, 0.0), forward));
    float3 up = cross(forward, right);
    float3 ray = normalize(forward + right * uv.x * fov + up * uv.y * fov);
    float distanceToCamera = 0.05;
    float closest = 1.0;
    float3 point = origin;
    bool hit = false;
    int marchSteps = 0;
    for (int i = 0; i < 128; ++i) {
        marchSteps = i + 1;
        point = origin + ray * distanceToCamera;
        float gap = point.y - ravineHeight(point.xz, speed);
        closest = min(closest, max(gap, 0.0) / (1.0 + distanceToCamera * 0.1));
        if (gap < 0.018 * (1.0 + distanceToCamera * 0.035)) {
            hit = true;
            break;
        }
        distanceToCamera += clamp(gap * 0.20, 0.025, 2.0);
        if (distanceToCamera > 110.0) break;
    }
    float tone;
    if (hit) {
        float e = 0.06;
        float dx = ravineHeight(point.xz + float2(e, 0.0), speed)
                 - ravineHeight(point.xz - float2(e, 0.0), speed);
        float dz = ravineHeight(point.xz + float2(0.0, e), speed)
                 - ravineHeight(point.xz - float2(0.0, e), speed);
        float3 normal = normalize(float3(-dx, 2.0 * e, -dz));
        float grazing = pow(1.0 - abs(dot(normal, -ray)), 3.0);
        float light = max(dot(normal, normalize(float3(-0.35, 0.7, -0.4))), 0.0);
        float strata = pow(0.5 + 0.5 * sin(point.y * 3.8 + point.z * 0.18), 10.0);
        tone = (0.028 + light * 0.12 + grazing * 0.42 + strata * 0.045)
             * exp(-distanceToCamera / 48.0);
    } else {
        tone = 0.018 * exp(-closest * 5.0);
    }
    float budgetFade = 1.0 - smoothstep(88.0, 128.0, float(marchSteps));
    tone *= budgetFade;
    float vignette = 1.0 - 0.42 * exp(-dot(uv, uv) * 3.0);
    tone = clamp(tone * vignette * (1.0 + burst * 0.08), 0.0, 1.0);
    float3 nearColor = mix(float3(1.0), float3(1.0, 0.270588, 0.227451), warning * 0.65);
    return half4(mix(float3(0.0), nearColor, tone), 1.0);
}
"""
