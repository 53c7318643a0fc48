package com.telnovel.tesla.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import com.telnovel.tesla.model.SpeedUnitPreference
import com.telnovel.tesla.model.ThemeDataSnapshot
import kotlinx.coroutines.delay
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.max

private val MusicDualDialLowBattery = Color(0xFFFFE100)
private val MusicDualDialCriticalBattery = Color(0xFFFF4A4A)

fun musicDualDialLayout(
    width: Float,
    height: Float,
    safeLeft: Float = 0f,
    safeTop: Float = 0f,
    safeRight: Float = 0f,
    safeBottom: Float = 0f,
    previewAppearanceEnabled: Boolean,
    laneVisible: Boolean,
): MusicDualDialLayout {
    val isLandscape = width > height
    val horizontalSafeAreaWidth = (width - safeLeft - safeRight).coerceAtLeast(0f)
    // The preview appearance gives up 12% of the full width.
    val safeAreaWidth = if (previewAppearanceEnabled) {
        (horizontalSafeAreaWidth - 0.12f * width).coerceAtLeast(0f)
    } else {
        horizontalSafeAreaWidth
    }
    val safeAreaHeight = (height - safeTop - safeBottom).coerceAtLeast(0f)
    val scale = if (isLandscape) {
        // For example, 1624×672 in landscape with no insets and no preview gives min(2.0, 2.05,
        // 2.0) = 2.0.
        minOf(width / 812f, safeAreaWidth / 792f, safeAreaHeight / 336f)
    } else {
        minOf(safeAreaWidth / 320f, safeAreaHeight / if (laneVisible) 1040f else 848f)
    }.coerceAtLeast(0.01f)
    // This uses the width before the preview reduction, so the info viewport keeps its size in
    // preview.
    val infoViewportWidth = horizontalSafeAreaWidth * if (isLandscape) 0.36f else 0.70f
    val infoViewportHeight = safeAreaHeight * if (isLandscape) 0.18f else 0.11f
    return MusicDualDialLayout(
        isLandscape = isLandscape,
        scale = scale,
        horizontalPadding = 14f * scale,
        signalRowTop = if (laneVisible) 114f * scale else 18f * scale,
        infoViewportWidth = infoViewportWidth,
        infoViewportHeight = infoViewportHeight,
        infoContentScale = minOf(1.20f, infoViewportHeight / 78f),
        infoScrollOvershoot = 12f * scale,
    )
}

fun musicDualDialPresentation(
    snapshot: ThemeDataSnapshot,
    speedUnit: SpeedUnitPreference,
    previewEnabled: Boolean,
    navigationProgress: Double? = snapshot.preferredNavigation.progress,
): MusicDualDialDashboardPresentation {
    // Negative speeds show as 0. Speed is hidden only when it is missing or not finite.
    val speedKilometers = snapshot.speedKilometersPerHour
        ?.takeIf { it.isFinite() }
        ?.coerceAtLeast(0.0)
    val speed = speedKilometers?.let { musicDualDialConvertDistance(it, speedUnit) } ?: 0.0
    val speedScaleMaximum = musicDualDialConvertDistance(220.0, speedUnit)
    val navigation = snapshot.preferredNavigation
    val navigationRemainingMeters = navigation.remainingMeters
        ?.takeIf { navigation.active && it.isFinite() && it >= 0.0 }
    val tripKilometers = snapshot.tripDistanceKilometers?.takeIf { it.isFinite() && it >= 0.0 }
    val signalText: String
    val signalProgress: Float?
    val signalSymbol: MusicDualDialSupplementarySymbol
    // Active navigation wins over trip distance, then the preview sample, then a zero distance.
    when {
        navigationRemainingMeters != null -> {
            signalText = musicDualDialRemainingDistanceText(navigationRemainingMeters / 1000.0, speedUnit)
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
            signalText = "0" + musicDualDialDistanceUnit(speedUnit)
            signalProgress = null
            signalSymbol = MusicDualDialSupplementarySymbol.ROUTE_VECTOR
        }
    }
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
        snapshot.vehicleRPMDisplayEnabled -> snapshot.engineRPM
            ?.takeIf { it.isFinite() && it >= 0.0 }
        else -> previewPower ?: snapshot.powerKilowatts?.takeIf { it.isFinite() }
    }
    val battery = snapshot.batteryPercent?.toDouble()
        ?.takeIf { it.isFinite() }
        ?.coerceIn(0.0, 100.0)
    val media = snapshot.media
    val title = media?.displayTitle
        ?.takeIf { it.isNotBlank() }
        ?: if (previewEnabled) "告白气球" else "暂无音乐"
    val artist = media?.displayArtist.orEmpty().ifBlank { if (previewEnabled) "周杰伦" else "" }
    val vehicle = snapshot.dashboardVehiclePresentation()
    return MusicDualDialDashboardPresentation(
        speedValue = speed,
        speedVisible = speedKilometers != null,
        speedUnitText = if (speedUnit == SpeedUnitPreference.KILOMETERS_PER_HOUR) "km/h" else "mph",
        speedProgress = (speed / max(1.0, speedScaleMaximum)).coerceIn(0.0, 1.0).toFloat(),
        centerMetricValue = centerMetric,
        signalDistanceText = signalText,
        signalProgress = signalProgress,
        signalSymbol = signalSymbol,
        batteryLevel = battery,
        batteryProgress = ((battery ?: 0.0) / 100.0).toFloat(),
        batteryColor = when {
            // Below 10% uses the critical colour and below 20% the low colour. A missing reading
            // stays white.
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

@Composable
private fun rememberMusicDualDialSmoothedPower(
    target: Double?,
    active: Boolean,
): Double? {
    // Eases the displayed value toward the target every 100 ms with a 0.35 s time constant.
    var displayed by remember { mutableStateOf<Double?>(null) }
    LaunchedEffect(target, active) {
        val value = target?.takeIf { it.isFinite() }
        if (value == null) {
            displayed = null
            return@LaunchedEffect
        }
        // The first value, and any value while inactive, is shown at once without easing.
        if (!active || displayed == null) {
            displayed = value
            return@LaunchedEffect
        }

        var lastTime = System.nanoTime()
        // Easing stops within 0.5 of the target, and the value then snaps to it exactly. A new
        // target cancels this loop and restarts easing from the value currently shown.
        while (abs(value - (displayed ?: value)) >= 0.5) {
            delay(100)
            val now = System.nanoTime()
            // The gap is capped at 0.25 s so a stalled frame moves the value at most about 51% of
            // the way instead of jumping. A normal 0.1 s tick gives 1 − e^(−0.1/0.35) ≈ 0.25 of
            // the remaining distance.
            val delta = ((now - lastTime).toDouble() / 1_000_000_000.0)
                .coerceIn(0.0, 0.25)
            val progress = 1.0 - exp(-delta / 0.35)
            val current = displayed ?: value
            displayed = current + (value - current) * progress
            lastTime = now
        }
        displayed = value
    }
    return displayed
}
