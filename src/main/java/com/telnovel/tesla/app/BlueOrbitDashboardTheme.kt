/*
 * Turns a ThemeDataSnapshot into a two-part dashboard: a rotating speed dial with gear and
 * battery-range readouts, and an info column with a distance row, a large speed number and a
 * duration row. BlueOrbitDashboardTheme first remembers blueOrbitPresentation, which converts
 * units, picks navigation or trip values through blueOrbitSummary and formats every string, flag
 * and alpha, so the drawing composables only read that result. It then measures the area left
 * after window insets and asks blueOrbitGeometry where both parts go. It draws them inside a
 * fixed-size design canvas scaled by a graphics layer. Preview mode swaps in fixed sample values.
 */
package com.telnovel.tesla.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.graphicsLayer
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
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnovel.tesla.R
import com.telnovel.tesla.model.SpeedUnitPreference
import com.telnovel.tesla.model.ThemeDataRequirement
import com.telnovel.tesla.model.ThemeDataSnapshot
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.theme.MaodouFonts
import com.telnovel.tesla.ui.theme.measureMaodou
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.roundToInt
import kotlin.math.roundToLong

internal const val BlueOrbitDashboardThemeId = "blue-orbit-dashboard"

internal val BlueOrbitDashboardRequirements = setOf(
    ThemeDataRequirement.SPEED,
    ThemeDataRequirement.VEHICLE,
    ThemeDataRequirement.CURRENT_TRIP,
    ThemeDataRequirement.NAVIGATION
)

/**
 * Lays out a fixed design canvas, 375 by 650 upright or 812 by 375 when wider than tall, scaled
 * uniformly to fit. It returns the dial and info centers in canvas units plus their extra scales;
 * the sizes are the dp values passed by the theme composable.
 */
internal fun blueOrbitGeometry(availableWidth: Float, availableHeight: Float): BlueOrbitGeometry {
    // Zero or negative sizes fail here with IllegalArgumentException, so only a measured,
    // non-empty area may be passed.
    require(availableWidth > 0f && availableHeight > 0f)
    val landscape = availableWidth > availableHeight
    val designWidth = if (landscape) 812f else 375f
    val designHeight = if (landscape) 375f else 650f
    // Uniform fit factor, floored at 0.01. Example: a 1000 by 400 area is landscape, so this is
    // min(1000/812, 400/375) = min(1.2315, 1.0667) = 1.0667.
    val canvasScale = maxOf(0.01f, minOf(availableWidth / designWidth, availableHeight / designHeight))
    // Portrait keeps the design positions unchanged: dial and info both centered horizontally at
    // 187.5, stacked at 165 and 469, with no extra scaling.
    if (!landscape) {
        return BlueOrbitGeometry(
            designWidth = 375f,
            designHeight = 650f,
            canvasScale = canvasScale,
            dialCenterX = 187.5f,
            dialCenterY = 165f,
            dialScale = 1f,
            infoCenterX = 187.5f,
            infoCenterY = 469f,
            infoScale = 1f
        )
    }
    // Landscape: dial on the left, info column on the right, both kept inside a 28dp margin.
    val unconstrainedHeightScale = minOf(availableHeight / designHeight / canvasScale, 1.3076923f)
    // Because canvasScale never exceeds availableHeight / designHeight, the quotient above is at
    // least 1, so this stays between 1 and the 1.3076923 cap; for the 1000 by 400 example it is
    // exactly 1.
    val infoHeightScale = maxOf(1f, unconstrainedHeightScale)
    // Screen-space scale that makes the 270-tall dial fill the height minus a 28 margin top and
    // bottom: (400 - 56) / 270 = 1.274 in the example.
    val dialScale = maxOf(0.01f, (availableHeight - 56f) / 270f)
    // Screen x of the scaled canvas's left edge, since the theme centers the canvas: (1000 - 812 *
    // 1.0667) / 2 = 66.9.
    val canvasX = (availableWidth - designWidth * canvasScale) * 0.5f
    val leftInset = 28f
    // Keeps the design position 209 unless the scaled dial, half of 260 wide, would cross the left
    // margin. Example: max(66.9 + 222.9, 28 + 165.6) = 289.9.
    val dialCenterX = maxOf(
        canvasX + 209f * canvasScale,
        leftInset + dialScale * 260f * 0.5f
    )
    // The info column may start only one margin past the dial's right edge: 289.9 + 165.6 + 28 =
    // 483.5 in the example.
    val infoLeft = dialCenterX + dialScale * 260f * 0.5f + leftInset
    val infoRight = availableWidth - leftInset
    // Info scale relative to the canvas, limited by the height allowance and by the free width
    // between infoLeft and the right margin against the 293-wide column; the inner maxOf stops a
    // negative gap from giving a negative scale. Example: min(1, 488.5 / 312.5) = 1.
    val infoScale = minOf(
        infoHeightScale,
        maxOf(1f, infoRight - infoLeft) / (293f * canvasScale)
    )
    val halfInfoWidth = 293f * canvasScale * infoScale * 0.5f
    // Prefers the design center 609.5, pushes it right if the column would overlap the dial, then
    // pulls it left if it would cross the right margin; the right bound wins when both apply.
    // Example: min(max(717.1, 639.8), 815.7) = 717.1.
    val infoCenterX = minOf(
        maxOf(canvasX + 609.5f * canvasScale, infoLeft + halfInfoWidth),
        infoRight - halfInfoWidth
    )
    // Screen positions are mapped back into canvas units because the dial and info are placed
    // inside the scaled canvas, and dialScale is divided by canvasScale for the same reason. The
    // example returns dial x 209, dial scale 1.194 and info x 609.5.
    return BlueOrbitGeometry(
        designWidth = designWidth,
        designHeight = designHeight,
        canvasScale = canvasScale,
        dialCenterX = (dialCenterX - canvasX) / canvasScale,
        dialCenterY = designHeight * 0.5f,
        dialScale = dialScale / canvasScale,
        infoCenterX = (infoCenterX - canvasX) / canvasScale,
        infoCenterY = 186f,
        infoScale = infoScale
    )
}

/**
 * Builds every value the composables show, so unit conversion, missing-data fallbacks and preview
 * substitutions live in one place; non-finite numbers count as unknown.
 */
internal fun blueOrbitPresentation(
    snapshot: ThemeDataSnapshot,
    speedUnit: SpeedUnitPreference,
    previewEnabled: Boolean = false
): BlueOrbitDashboardPresentation {
    // NaN or infinite speed is treated as absent, which makes speedKnown false and shows 0.
    val kilometersPerHour = snapshot.speedKilometersPerHour?.takeIf { it.isFinite() }
    val speed = kilometersPerHour?.let {
        blueOrbitDistanceValue(it, speedUnit).coerceAtLeast(0.0).toFloat()
    } ?: 0f
    // Speed and the 220 km/h full scale go through the same conversion, so the dial fraction is
    // equal in either unit; the floor of 1 keeps the division below from using zero.
    val maximum = blueOrbitDistanceValue(BlueOrbitMaximumSpeedKilometersPerHour, speedUnit)
        .toFloat().coerceAtLeast(1f)
    // Example: 110 km/h gives 0.5, and the rotation below becomes -180 + 0.5 * 270 = -45 degrees;
    // speeds above full scale stop at 90 degrees.
    val dialProgress = (speed / maximum).coerceIn(0f, 1f)
    // Preview substitutes 50 for both range and battery; otherwise a negative or non-finite range
    // is dropped as unknown.
    val range = if (previewEnabled) 50.0 else snapshot.rangeKilometers
        ?.takeIf { it.isFinite() && it >= 0.0 }
    // The percentage is not range-checked here; batteryProgress clamps it to 0..1 and
    // blueOrbitBatteryTone applies the thresholds.
    val batteryPercentage = if (previewEnabled) 50f else snapshot.batteryPercent
        ?.toFloat()?.takeIf { it.isFinite() }
    val summary = blueOrbitSummary(snapshot, speedUnit, previewEnabled)
    val vehicle = dashboardVehiclePresentation(snapshot)
    // Range text has no space before the unit: 123.6 km shown in miles is 76.8, rounded to "77mi",
    // and an unknown range shows "0" with the unit. batteryAlpha halves only when both battery and
    // range are unknown.
    return BlueOrbitDashboardPresentation(
        speedValue = speed,
        speedKnown = kilometersPerHour != null,
        speedUnitText = blueOrbitSpeedUnit(speedUnit),
        dialRotationDegrees = -180f + dialProgress * 270f,
        gearText = if (previewEnabled) "D" else snapshot.gear ?: "0",
        gearAlpha = when {
            previewEnabled -> 1f
            // A null or empty gear is dimmed to half alpha; null shows "0" as text while an empty
            // string is shown as it is.
            snapshot.gear.isNullOrEmpty() -> 0.5f
            else -> 1f
        },
        rangeText = range?.let {
            "${blueOrbitDistanceValue(it, speedUnit).roundToLong()}${blueOrbitDistanceUnit(speedUnit)}"
        } ?: "0${blueOrbitDistanceUnit(speedUnit)}",
        rangeKnown = range != null,
        batteryPercent = batteryPercentage,
        batteryProgress = (batteryPercentage ?: 0f).div(100f).coerceIn(0f, 1f),
        batteryAlpha = if (batteryPercentage == null && range == null) 0.5f else 1f,
        batteryTone = blueOrbitBatteryTone(batteryPercentage),
        progressVisible = snapshot.vehicleBatteryDisplayEnabled && batteryPercentage != null,
        navigating = summary.navigating,
        distanceText = summary.distanceText,
        distanceKnown = summary.distanceKnown,
        distanceIcon = if (summary.navigating) {
            BlueOrbitMetricIcon.PROJECT_REMAINING_DISTANCE_ASSET
        } else {
            BlueOrbitMetricIcon.PROJECT_DISTANCE_ASSET
        },
        durationText = summary.durationText,
        durationKnown = summary.durationKnown,
        durationIcon = if (summary.navigating) {
            BlueOrbitMetricIcon.PROJECT_REMAINING_TIME_ASSET
        } else {
            BlueOrbitMetricIcon.PROJECT_TRIP_ASSET
        },
        vehicle = vehicle,
    )
}

/**
 * Chooses between live navigation and trip statistics for the distance and duration rows. Preview
 * ignores navigation entirely and uses 12.8 km and 18 minutes.
 */
private fun blueOrbitSummary(
    data: ThemeDataSnapshot,
    speedUnit: SpeedUnitPreference,
    previewMode: Boolean
): BlueOrbitSummary {
    val navigation = if (previewMode) null else data.preferredNavigation
    val remainingMeters = navigation?.remainingMeters
        ?.takeIf { it.isFinite() && it >= 0.0 }
    val remainingSeconds = navigation?.remainingSeconds
        ?.takeIf { it.isFinite() && it >= 0.0 }
    // Navigation counts only when active and at least one remaining value is valid; with only time
    // valid, the distance row still switches to remaining mode but shows "0" plus the unit and is
    // marked unknown.
    val navigating = navigation?.active == true &&
        (remainingMeters != null || remainingSeconds != null)
    // Remaining meters become kilometers so both modes share the unit conversion and formatters.
    val distanceKilometers = (
        if (navigating) remainingMeters?.div(1000.0)
        else if (previewMode) 12.8 else data.tripDistanceKilometers
    )?.takeIf { it.isFinite() && it >= 0.0 }
    val distanceDurationSeconds = (
        if (navigating) remainingSeconds
        else if (previewMode) 18.0 * 60.0 else data.tripDurationSeconds
    )?.takeIf { it.isFinite() && it >= 0.0 }
    val distanceText = distanceKilometers?.let {
        if (navigating) blueOrbitRemainingDistanceText(it, speedUnit)
        else blueOrbitTripDistanceText(it, speedUnit)
    } ?: "0${blueOrbitDistanceUnit(speedUnit)}"
    // Remaining time rounds up and elapsed trip time rounds down. Example: 90 seconds shows as 2
    // minutes while navigating and 1 minute on the trip row; unknown durations become 0.
    val durationMinutes = if (navigating) {
        ceil((distanceDurationSeconds ?: 0.0) / 60.0)
    } else {
        floor((distanceDurationSeconds ?: 0.0) / 60.0)
    }
    return BlueOrbitSummary(
        navigating = navigating,
        distanceText = distanceText,
        distanceKnown = distanceKilometers != null,
        durationText = blueOrbitDurationText(durationMinutes, navigating),
        durationKnown = distanceDurationSeconds != null,
    )
}

/**
 * Thresholds are exclusive: 9.9 is CRITICAL, 10 and 19.9 are LOW, 20 and above are NORMAL; null or
 * non-finite input is NORMAL.
 */
internal fun blueOrbitBatteryTone(percent: Float?): BlueOrbitBatteryTone {
    if (percent == null || !percent.isFinite()) return BlueOrbitBatteryTone.NORMAL
    return when {
        percent < 10f -> BlueOrbitBatteryTone.CRITICAL
        percent < 20f -> BlueOrbitBatteryTone.LOW
        else -> BlueOrbitBatteryTone.NORMAL
    }
}

/**
 * Below one whole kilometer or mile it shows meters or feet, otherwise whole units. Examples:
 * 0.4567 km gives "457 m" and 12.8 km gives "13 km"; 0.9996 km rounds to 1000 m, fails the small
 * test and becomes "1 km". Negative or non-finite input returns null, which the summary turns into
 * its zero fallback.
 */
internal fun blueOrbitTripDistanceText(
    kilometers: Double,
    speedUnit: SpeedUnitPreference
): String? {
    if (!kilometers.isFinite() || kilometers < 0.0) return null
    val metric = speedUnit == SpeedUnitPreference.KILOMETERS_PER_HOUR
    val distance = blueOrbitDistanceValue(kilometers, speedUnit)
    // Small units per large unit: 1000 meters per kilometer or 5280 feet per mile, so 0.1 mi
    // becomes 528 ft.
    val displayUnit = if (metric) 1000.0 else 5280.0
    val small = (distance * displayUnit).roundToLong()
    if (small < displayUnit) {
        return "$small ${if (metric) "m" else "ft"}"
    }
    return "${distance.roundToLong()} ${blueOrbitDistanceUnit(speedUnit)}"
}

/**
 * Same small-unit rule as the trip formatter, but above one unit keeps a single decimal, so 12.84
 * km gives "12.8 km". A value that rounds to 1000 small units yet is not above 1.0 takes the
 * whole-number branch and shows "1" with the unit.
 */
internal fun blueOrbitRemainingDistanceText(
    kilometers: Double,
    speedUnit: SpeedUnitPreference
): String? {
    if (!kilometers.isFinite() || kilometers < 0.0) return null
    val metric = speedUnit == SpeedUnitPreference.KILOMETERS_PER_HOUR
    val distance = blueOrbitDistanceValue(kilometers, speedUnit)
    val displayUnit = if (metric) 1000.0 else 5280.0
    val small = (distance * displayUnit).roundToLong()
    if (small < displayUnit) {
        return "$small ${if (metric) "m" else "ft"}"
    }
    return if (distance > 1.0) {
        // Locale.ROOT keeps a period as the decimal separator whatever the device locale is.
        String.format(Locale.ROOT, "%.1f %s", distance, blueOrbitDistanceUnit(speedUnit))
    } else {
        "${distance.roundToLong()} ${blueOrbitDistanceUnit(speedUnit)}"
    }
}

/**
 * Floors the minutes and turns NaN, infinity and negatives into 0. Under an hour it prints the
 * count with one of two suffixes, picked by remaining. From 60 on it splits into hours and
 * leftover minutes: 125 gives 2 and 5, while 120 gives only 2 with the hour suffix.
 */
internal fun blueOrbitDurationText(minutes: Double, remaining: Boolean): String {
    val safeMinutes = kotlin.math.floor(if (minutes.isFinite()) minutes.coerceAtLeast(0.0) else 0.0)
        .toLong()
    if (safeMinutes < 60L) {
        return if (remaining) "$safeMinutes\u5206\u949f" else "$safeMinutes\u5206"
    }
    val hours = safeMinutes / 60L
    val remainingMinutes = safeMinutes % 60L
    return if (remainingMinutes == 0L) {
        "$hours\u5c0f\u65f6"
    } else {
        "$hours\u5c0f\u65f6$remainingMinutes\u5206"
    }
}

/**
 * Converts a kilometer quantity into the preference's unit; speeds use it too, because km/h and km
 * share the same factor.
 */
private fun blueOrbitDistanceValue(kilometers: Double, speedUnit: SpeedUnitPreference): Double =
    when (speedUnit) {
        SpeedUnitPreference.KILOMETERS_PER_HOUR -> kilometers
        SpeedUnitPreference.MILES_PER_HOUR -> kilometers * BlueOrbitMilesPerKilometer
    }

private fun blueOrbitDistanceUnit(speedUnit: SpeedUnitPreference): String =
    when (speedUnit) {
        SpeedUnitPreference.KILOMETERS_PER_HOUR -> "km"
        SpeedUnitPreference.MILES_PER_HOUR -> "mi"
    }

private fun blueOrbitSpeedUnit(speedUnit: SpeedUnitPreference): String =
    when (speedUnit) {
        SpeedUnitPreference.KILOMETERS_PER_HOUR -> "km/h"
        SpeedUnitPreference.MILES_PER_HOUR -> "mph"
    }

/**
 * previewAppearanceEnabled can differ from previewEnabled: the first only drops the window-inset
 * padding, the second swaps in sample data.
 */
@Composable
internal fun BlueOrbitDashboardTheme(
    snapshot: ThemeDataSnapshot,
    speedUnit: SpeedUnitPreference,
    active: Boolean,
    modifier: Modifier = Modifier,
    previewEnabled: Boolean = false,
    previewAppearanceEnabled: Boolean = previewEnabled,
) {
    // Recomputed only when the snapshot, unit or preview flag changes, so recompositions for other
    // reasons reuse the formatted values.
    val presentation = remember(snapshot, speedUnit, previewEnabled) {
        blueOrbitPresentation(snapshot, speedUnit, previewEnabled)
    }
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(
                        BlueOrbitBackgroundTop,
                        BlueOrbitBackgroundBottom
                    )
                )
            )
    ) {
        BoxWithConstraints(Modifier.fillMaxSize()) {
            val landscape = maxWidth > maxHeight
            // Preview ignores insets; landscape pads only the left and right safe-drawing insets,
            // so the full height stays available for the dial, while portrait pads every side.
            val safeModifier = when {
                previewAppearanceEnabled -> Modifier
                landscape -> Modifier.windowInsetsPadding(
                    WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal)
                )
                else -> Modifier.windowInsetsPadding(WindowInsets.safeDrawing)
            }
            BoxWithConstraints(
                modifier = safeModifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                // Keyed on the inner size after insets; the dp values are passed as plain Floats,
                // so the geometry works in dp.
                val geometry = remember(maxWidth, maxHeight) {
                    blueOrbitGeometry(maxWidth.value, maxHeight.value)
                }
                // requiredSize keeps the design size even when it exceeds the constraints, and the
                // centered parent puts its middle at the middle of the area. The graphics layer
                // then scales around that middle, which is why blueOrbitGeometry takes the left
                // edge as half the leftover width.
                Box(
                    Modifier
                        .requiredSize(
                            width = geometry.designWidth.dp,
                            height = geometry.designHeight.dp
                        )
                        .graphicsLayer {
                            scaleX = geometry.canvasScale
                            scaleY = geometry.canvasScale
                        }
                ) {
                    // The offset centers the unscaled 260 by 270 box on the dial center, and
                    // scale, which works around the box center, then grows it without moving that
                    // center.
                    BlueOrbitDial(
                        presentation = presentation,
                        modifier = Modifier
                            .offset(
                                x = (geometry.dialCenterX - 260f / 2f).dp,
                                y = (geometry.dialCenterY - 270f / 2f).dp
                            )
                            .requiredSize(width = 260f.dp, height = 270f.dp)
                            .scale(geometry.dialScale)
                    )
                    // Same centering as the dial with the 293 by 292 info box; 292 is the 34 + 224
                    // + 34 stack inside BlueOrbitInfo.
                    BlueOrbitInfo(
                        presentation = presentation,
                        modifier = Modifier
                            .offset(
                                x = (geometry.infoCenterX - 293f / 2f).dp,
                                y = (geometry.infoCenterY - 292f / 2f).dp
                            )
                            .requiredSize(width = 293f.dp, height = 292f.dp)
                            .scale(geometry.infoScale)
                    )
                }
            }
        }
    }
}

/**
 * Draws the rotating dial artwork, an optional battery track with a clipped fill, the gear or
 * brand mark, and the range row, all at fixed offsets inside the 260 by 270 box.
 */
@Composable
private fun BlueOrbitDial(
    presentation: BlueOrbitDashboardPresentation,
    modifier: Modifier = Modifier
) {
    val batteryColor = when (presentation.batteryTone) {
        BlueOrbitBatteryTone.NORMAL -> BlueOrbitInstrumentText
        BlueOrbitBatteryTone.LOW -> BlueOrbitLowBattery
        BlueOrbitBatteryTone.CRITICAL -> BlueOrbitCriticalBattery
    }
    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopStart
    ) {
        // rotate turns the 260 square around its center, so speed changes spin the artwork in
        // place while the overlays below stay level.
        Image(
            painter = painterResource(R.drawable.blue_orbit_dial),
            contentDescription = null,
            modifier = Modifier
                .requiredSize(260f.dp)
                .rotate(presentation.dialRotationDegrees),
            contentScale = ContentScale.Fit
        )
        // The track shows whenever the vehicle has battery display enabled, even when the fill
        // below is hidden for lack of a percentage.
        if (presentation.vehicle.batteryDisplayEnabled) {
            Image(
                painter = painterResource(R.drawable.blue_orbit_track),
                contentDescription = null,
                modifier = Modifier
                    .offset(x = 31.346f.dp, y = 223f.dp)
                    .requiredSize(width = BlueOrbitTrackWidth.dp, height = BlueOrbitTrackHeight.dp)
                    .rotate(180f),
                contentScale = ContentScale.FillBounds
            )
        }
        if (presentation.progressVisible) {
            Box(
                Modifier
                    .offset(x = 31.346f.dp, y = 223f.dp)
                    .requiredSize(width = BlueOrbitTrackWidth.dp, height = BlueOrbitTrackHeight.dp)
                    .drawWithContent {
                        // Clipping in the box's own unrotated coordinates reveals the fill from
                        // the left edge: at 0.5 progress only the left 100.4 of the 200.748-wide
                        // fill is drawn.
                        clipRect(
                            left = 0f,
                            top = 0f,
                            right = size.width * presentation.batteryProgress,
                            bottom = size.height
                        ) {
                            this@drawWithContent.drawContent()
                        }
                    },
                contentAlignment = Alignment.TopStart
            ) {
                Image(
                    painter = painterResource(R.drawable.blue_orbit_fill),
                    contentDescription = null,
                    modifier = Modifier
                        .requiredSize(
                            width = BlueOrbitTrackWidth.dp,
                            height = BlueOrbitTrackHeight.dp
                        )
                        .rotate(180f),
                    contentScale = ContentScale.FillBounds
                )
            }
        }
        // clearAndSetSemantics replaces the child text or logo semantics with one label and state.
        // With gear display on, a dimmed gear announces the same placeholder string used for other
        // unknown values instead of the gear text.
        Box(
            Modifier
                .offset(y = 163f.dp)
                .requiredSize(width = 260f.dp, height = 58f.dp)
                .clearAndSetSemantics {
                    contentDescription = if (presentation.vehicle.gearDisplayEnabled) {
                        "\u6321\u4f4d"
                    } else {
                        presentation.vehicle.brandName.orEmpty()
                    }
                    stateDescription = if (presentation.vehicle.gearDisplayEnabled) {
                        if (presentation.gearAlpha == 1f) {
                            presentation.gearText
                        } else {
                            "\u6682\u65e0\u6570\u636e"
                        }
                    } else {
                        ""
                    }
                },
            contentAlignment = Alignment.Center
        ) {
            if (presentation.vehicle.gearDisplayEnabled) {
                MaodouText(
                    text = presentation.gearText,
                    color = BlueOrbitInstrumentText.copy(alpha = presentation.gearAlpha),
                    fontSize = 48.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center
                )
            } else {
                DashboardBrandLogo(
                    vehicle = presentation.vehicle,
                    modifier = Modifier.size(46.4f.dp)
                )
            }
        }
        // With battery display off, the brand sport mark replaces the battery and range, and the
        // announced state is empty.
        Row(
            Modifier
                .offset(y = 225f.dp)
                .height(20f.dp)
                .width(260f.dp)
                .clearAndSetSemantics {
                    contentDescription = if (presentation.vehicle.batteryDisplayEnabled) {
                        "\u7eed\u822a"
                    } else {
                        presentation.vehicle.brandName.orEmpty()
                    }
                    stateDescription = if (presentation.vehicle.batteryDisplayEnabled) {
                        if (presentation.rangeKnown) {
                            presentation.rangeText
                        } else {
                            "\u6682\u65e0\u6570\u636e"
                        }
                    } else {
                        ""
                    }
                },
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            if (!presentation.vehicle.batteryDisplayEnabled) {
                DashboardBrandSport(
                    vehicle = presentation.vehicle,
                    modifier = Modifier.size(60f.dp, 20f.dp)
                )
            } else {
                BlueOrbitBatteryIcon(
                    percent = presentation.batteryPercent,
                    color = batteryColor,
                    // Battery artwork keeps its aspect ratio at the range text height.
                    modifier = Modifier
                        .size(
                            width = 34.891453f.dp,
                            height = BlueOrbitRangeTextSize.dp
                        )
                        .graphicsLayer { alpha = presentation.batteryAlpha }
                )
                Spacer(Modifier.width(2f.dp))
                // tnum gives digits equal widths so the row does not shift as the range changes;
                // line height equal to the font size, trimmed at both ends, keeps the text box at
                // the 16.25 battery height.
                MaodouText(
                    text = presentation.rangeText,
                    color = batteryColor.copy(alpha = presentation.batteryAlpha),
                    fontSize = BlueOrbitRangeTextSize.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    style = TextStyle(
                        fontFamily = MaodouFonts.text,
                        fontFeatureSettings = "tnum",
                        lineHeight = BlueOrbitRangeTextSize.sp,
                        platformStyle = PlatformTextStyle(includeFontPadding = false),
                        lineHeightStyle = LineHeightStyle(
                            alignment = LineHeightStyle.Alignment.Center,
                            trim = LineHeightStyle.Trim.Both
                        )
                    )
                )
            }
        }
    }
}

/**
 * Stacks the distance row at 0 to 34, the speed from 34 to 258 and the duration row from 258 to
 * 292; labels and icons follow the navigating flag.
 */
@Composable
private fun BlueOrbitInfo(
    presentation: BlueOrbitDashboardPresentation,
    modifier: Modifier = Modifier
) {
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        BlueOrbitMetricRow(
            icon = presentation.distanceIcon,
            text = presentation.distanceText,
            accessibilityLabel = if (presentation.navigating) "\u5269\u4f59\u8ddd\u79bb" else "\u884c\u7a0b\u8ddd\u79bb",
            valueKnown = presentation.distanceKnown,
            modifier = Modifier.requiredSize(width = 293f.dp, height = 34f.dp)
        )
        BlueOrbitSpeedValue(
            value = presentation.speedValue,
            known = presentation.speedKnown,
            unitText = presentation.speedUnitText,
            modifier = Modifier
                .offset(y = 34f.dp)
                .requiredSize(width = 293f.dp, height = 224f.dp)
        )
        BlueOrbitMetricRow(
            icon = presentation.durationIcon,
            text = presentation.durationText,
            accessibilityLabel = if (presentation.navigating) "\u5269\u4f59\u65f6\u95f4" else "\u884c\u7a0b\u65f6\u957f",
            valueKnown = presentation.durationKnown,
            modifier = Modifier
                .offset(y = 258f.dp)
                .requiredSize(width = 293f.dp, height = 34f.dp)
        )
    }
}

/**
 * Shows the rounded speed as large as fits: it measures the text at 224 sp and shrinks the font so
 * the text uses at most 96 percent of the 293 by 224 box.
 */
@Composable
private fun BlueOrbitSpeedValue(
    value: Float,
    known: Boolean,
    unitText: String,
    modifier: Modifier = Modifier
) {
    // Example: 72.6 shows as "73"; an unknown speed arrives as 0 and shows "0", while its
    // announced state is the placeholder.
    val text = value.coerceAtLeast(0f).roundToInt().toString()
    val style = TextStyle(
        color = BlueOrbitSpeedText,
        fontSize = 224.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = dashboardSpeedFont,
        fontFeatureSettings = "tnum",
        textAlign = TextAlign.Center,
        platformStyle = PlatformTextStyle(includeFontPadding = false)
    )
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    val reservedWidth = with(density) { 293f.dp.roundToPx() }
    val reservedHeight = with(density) { 224f.dp.roundToPx() }
    // The measurement is cached per text, style and box; the pixel sizes are in the key, so a
    // density change triggers a new measurement.
    val measured = remember(text, style, reservedWidth, reservedHeight) {
        measurer.measureMaodou(text, style, softWrap = false, maxLines = 1)
    }
    // Example at density 1, with the height term the larger one: a measured width of 400 px gives
    // 281.28 / 400 = 0.703, so the font drops to about 157.5 sp. The 0.1 floor and the zero-size
    // check keep the font from vanishing and avoid dividing by zero.
    val fit = if (measured.size.width > 0 && measured.size.height > 0) {
        minOf(
            reservedWidth * 0.96f / measured.size.width,
            reservedHeight * 0.96f / measured.size.height,
            1f
        ).coerceAtLeast(0.1f)
    } else {
        1f
    }
    Box(
        modifier = modifier.clearAndSetSemantics {
            contentDescription = "\u901f\u5ea6"
            stateDescription = if (known) "$text $unitText" else "\u6682\u65e0\u6570\u636e"
        },
        contentAlignment = androidx.compose.ui.Alignment.Center
    ) {
        // Visible overflow lets glyphs draw past the box instead of being clipped.
        MaodouText(
            text = text,
            style = style.copy(fontSize = 224f.sp * fit),
            overflow = TextOverflow.Visible,
            maxLines = 1
        )
    }
}

/**
 * Icon, a 6 gap and one-line text centered in a row; the row reads as a single node whose state is
 * the text, or the shared placeholder when the value is unknown.
 */
@Composable
private fun BlueOrbitMetricRow(
    icon: BlueOrbitMetricIcon,
    text: String,
    accessibilityLabel: String,
    valueKnown: Boolean,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier.clearAndSetSemantics {
            contentDescription = accessibilityLabel
            stateDescription = if (valueKnown) text else "\u6682\u65e0\u6570\u636e"
        },
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Image(
            painter = painterResource(icon.resourceId),
            contentDescription = null,
            modifier = Modifier.size(28f.dp),
            contentScale = ContentScale.Fit,
            colorFilter = ColorFilter.tint(BlueOrbitSpeedText)
        )
        Spacer(Modifier.width(6f.dp))
        MaodouText(
            text = text,
            color = BlueOrbitSpeedText,
            fontSize = 24.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            style = TextStyle(
                fontFamily = MaodouFonts.text,
                fontFeatureSettings = "tnum"
            )
        )
    }
}

/**
 * Draws the tinted battery frame and, when the percentage is above 0, a rounded window onto a full
 * battery image whose width follows the percentage.
 */
@Composable
private fun BlueOrbitBatteryIcon(
    percent: Float?,
    color: Color,
    modifier: Modifier = Modifier
) {
    BoxWithConstraints(modifier) {
        // Ratio from artwork units to dp, set by the given height. At the 16.25 range text height
        // it is 1.7604, and 19.82 * 1.7604 = 34.89, the width the caller passes.
        val scale = maxHeight.value / BlueOrbitBatteryHeight
        Image(
            painter = painterResource(R.drawable.blue_orbit_battery_frame),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.FillBounds,
            colorFilter = ColorFilter.tint(color)
        )
        // Example: 50 percent gives 7.3846 artwork units, about 13.0 dp at that scale; null counts
        // as 0 and draws only the frame.
        val fillWidth = ((percent ?: 0f) / 100f).coerceIn(0f, 1f) *
            BlueOrbitBatteryMaximumFillWidth
        if (fillWidth > 0f) {
            Box(
                Modifier
                    .offset(
                        x = (1.3847f * scale).dp,
                        y = (1.38449f * scale).dp
                    )
                    .requiredSize(
                        width = (fillWidth * scale).dp,
                        height = (6.46154f * scale).dp
                    )
                    .graphicsLayer {
                        // The corner radius is the smaller of BlueOrbitBatteryMaximumFillHeight
                        // and half the fill width, so a very narrow fill gets a radius of half its
                        // width.
                        clip = true
                        shape = RoundedCornerShape(
                            (minOf(
                                BlueOrbitBatteryMaximumFillHeight,
                                fillWidth * 0.5f
                            ) * scale).dp
                        )
                    }
            ) {
                // The full-size image is shifted back by the same offset and allowed past the clip
                // box by unbounded wrapContentSize. The clip therefore shows the part of the
                // artwork that lines up with the frame, not a squeezed copy.
                Image(
                    painter = painterResource(R.drawable.blue_orbit_battery),
                    contentDescription = null,
                    modifier = Modifier
                        .wrapContentSize(align = Alignment.TopStart, unbounded = true)
                        .offset(
                            x = (-1.3847f * scale).dp,
                            y = (-1.38449f * scale).dp
                        )
                        .requiredSize(
                            width = (BlueOrbitBatteryWidth * scale).dp,
                            height = this@BoxWithConstraints.maxHeight
                        ),
                    contentScale = ContentScale.FillBounds,
                    colorFilter = ColorFilter.tint(color)
                )
            }
        }
    }
}

/**
 * Factor from kilometers to miles, applied to speeds and distances alike.
 */
private const val BlueOrbitMilesPerKilometer = 0.6213711922
private const val BlueOrbitBatteryWidth = 19.82f
/**
 * Artwork height that the battery scale is measured against.
 */
private const val BlueOrbitBatteryHeight = 9.23077f
private const val BlueOrbitBatteryMaximumFillWidth = 14.7692f
private const val BlueOrbitBatteryMaximumFillHeight = 0.708f
private const val BlueOrbitTrackWidth = 200.748f
private const val BlueOrbitTrackHeight = 47f
private const val BlueOrbitRangeTextSize = 16.25f
/**
 * Speed at which the dial reaches the end of its 270-degree sweep.
 */
private const val BlueOrbitMaximumSpeedKilometersPerHour = 220.0
private val BlueOrbitBackgroundTop = Color(0xFF00365C)
private val BlueOrbitBackgroundBottom = Color(0xFF030B01)
private val BlueOrbitInstrumentText = Color.Black
private val BlueOrbitSpeedText = Color.White
private val BlueOrbitLowBattery = Color(0xFFFFE100)
private val BlueOrbitCriticalBattery = Color(0xFFFF4A4A)
