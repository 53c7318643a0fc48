/*
 * Generates synthetic data for a 24-second looping demo drive, plus a fixed preview snapshot. Each
 * frame copies the preview baseline and replaces motion, battery, navigation, location and
 * guidance fields for the elapsed time taken modulo the loop length. Speed and distance come from
 * the speed plan and power from a road-load model. Battery energy is integrated once into a lazily
 * built table sampled every 0.05 s and interpolated per frame, and the route-offset table shares
 * that indexing. Position moves linearly from route start to end by distance over the great-circle
 * route length, and DashboardDemoSnapshots exposes these functions to the repository.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.GeoPointSnapshot
import com.telnovel.tesla.model.ManeuverSnapshot
import com.telnovel.tesla.model.MediaSnapshot
import com.telnovel.tesla.model.NavigationSessionSnapshot
import com.telnovel.tesla.model.NavigationSnapshot
import com.telnovel.tesla.model.NavigationTrafficSection
import com.telnovel.tesla.model.NavigationTrafficSnapshot
import com.telnovel.tesla.model.PresentationSource
import com.telnovel.tesla.model.RoadSpeedLimitSnapshot
import com.telnovel.tesla.model.ThemeDataSnapshot
import com.telnovel.tesla.model.WeatherSnapshot
import java.time.Instant
import kotlin.math.asin
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Sampling interval of the energy and route-offset tables; catalogDemoSeriesAt indexes them with
 * the same step.
 */
private const val IntegrationStepSeconds = 0.05

/**
 * Loop length; catalogDemoLoopSeconds wraps every elapsed time into [0, 24) s.
 */
const val CatalogDemoDurationSeconds = 24.0

/**
 * Fixed preview snapshot; demo frames are copied from it.
 */
private val catalogPreviewBaseline by lazy {
    // Every baseline timestamp uses this one fixed instant, so the preview never changes between
    // reads.
    val previewAt = Instant.ofEpochSecond(1_789_524_480)
    ThemeDataSnapshot(
        presentationSource = PresentationSource.PREVIEW_DEFAULT,
        vehicleDataAvailable = true,
        vehicleBluetoothConnected = true,
        speedKilometersPerHour = 60.0,
        accelerationMetersPerSecondSquared = 0.0,
        speedUpdatedAt = previewAt,
        roadSpeedLimit = RoadSpeedLimitSnapshot(80, "preview_default", previewAt, true),
        batteryPercent = 70,
        rangeKilometers = 280.0,
        gear = "D",
        powerKilowatts = 12.0,
        tripDistanceKilometers = 12.8,
        tripDurationSeconds = 1080.0,
        vehicleNavigation = NavigationSnapshot(false, "vehicle", "", null, null, null),
        phoneNavigation = NavigationSnapshot(false, "phone", "", null, null, null),
        navigationSession = NavigationSessionSnapshot(false, false, "", null),
        currentLocation = GeoPointSnapshot(23.472088375301222, 113.50842342925993, "gcj02", previewAt),
        maneuver = null,
        mapManeuver = null,
        leftTurnSignalActive = false,
        rightTurnSignalActive = false,
        media = MediaSnapshot("\u57ce\u5e02\u4e4b\u65c5", "\u9a7e\u9a76\u6f14\u793a", false, "navigation_dashboard_album_preview"),
        weather = WeatherSnapshot(26.0, "clear", previewAt, null, null, false),
        clock = previewAt,
        updatedAt = previewAt,
        batteryPercentExact = 70.0,
        insideTemperatureCelsius = 22.0
    ).withSunTimes()
}

// Speed follows a smoothstep curve between plan points; distance is its closed-form integral.
private fun catalogDemoMotionAt(seconds: Double): CatalogDemoMotion {
    var distanceMeters = 0.0
    // Plan entries are (seconds, km/h); each adjacent pair is a segment, and a segment already
    // passed adds its full distance with progress 1.
    CatalogDemoInputs.speedPlan.zipWithNext().forEach { (start, end) ->
        val dt = end.first - start.first
        val progress = ((seconds - start.first) / dt).coerceIn(0.0, 1.0)
        val speedDelta = end.second - start.second
        // Integral of the smoothstep speed over progress, v0·p + Δ·(p³ − p⁴/2); times dt and over
        // 3.6 gives metres. Example: 0→36 km/h over 10 s, at t = 5 s: p = 0.5, 36·0.09375·10/3.6 =
        // 9.375 m.
        val cubicIntegral = start.second * progress +
            speedDelta * (progress * progress * progress - progress * progress * progress * progress / 2.0)
        distanceMeters += cubicIntegral * dt / 3.6
        if (seconds <= end.first) {
            val speed = start.second + speedDelta * progress * progress * (3.0 - 2.0 * progress)
            // Derivative of the smoothstep in m/s²; the same example gives 18 km/h and
            // 36·6·0.25/10/3.6 = 1.5 m/s².
            val acceleration = speedDelta * 6.0 * progress * (1.0 - progress) / dt / 3.6
            return CatalogDemoMotion(speed, acceleration, distanceMeters)
        }
    }
    // After the last plan point the speed holds, acceleration is zero and distance covers the
    // whole plan.
    return CatalogDemoMotion(CatalogDemoInputs.speedPlan.last().second, 0.0, distanceMeters)
}

// Battery power in kW from inertia, rolling resistance and aerodynamic drag.
private fun catalogDemoPower(motion: CatalogDemoMotion): Double {
    val vehicle = CatalogDemoInputs.vehicle
    val speedMetersPerSecond = motion.speed / 3.6
    // Force from acceleration, rolling resistance and drag, times speed in m/s, divided by 1000
    // for kW.
    val wheelPowerKilowatts = (
        vehicle.massKilograms * motion.acceleration +
            vehicle.massKilograms * 9.81 * vehicle.rollingResistanceCoefficient +
            0.5 * vehicle.airDensityKilogramsPerCubicMeter * vehicle.dragAreaSquareMeters *
            speedMetersPerSecond * speedMetersPerSecond
        ) * speedMetersPerSecond / 1000.0
    // Driving draws more than wheel power because of drive losses; braking recovers only a
    // fraction, capped at the maximum regeneration power.
    val drivetrainPower = if (wheelPowerKilowatts >= 0.0) {
        wheelPowerKilowatts / vehicle.driveEfficiency
    } else {
        max(
            -vehicle.maximumRegenerationKilowatts,
            wheelPowerKilowatts * vehicle.regenerationEfficiency
        )
    }
    // Auxiliary load is added in both cases, so power can stay positive under gentle braking.
    return drivetrainPower + vehicle.auxiliaryKilowatts
}

private val catalogDemoEnergy by lazy {
    val steps = ceil(CatalogDemoDurationSeconds / IntegrationStepSeconds).toInt()
    // energy[i] is the cumulative kWh drawn up to i·0.05 s, with energy[0] = 0, summed by the
    // trapezoid rule; /3600 turns kW·s into kWh, and ceil makes the table reach at least the full
    // loop.
    DoubleArray(steps + 1).also { energy ->
        var previousPower = catalogDemoPower(catalogDemoMotionAt(0.0))
        for (index in 1..steps) {
            val power = catalogDemoPower(catalogDemoMotionAt(index * IntegrationStepSeconds))
            energy[index] = energy[index - 1] +
                (previousPower + power) / 2.0 * IntegrationStepSeconds / 3_600.0
            previousPower = power
        }
    }
}

/**
 * Distance in metres at each table time, indexed like catalogDemoEnergy so both are read through
 * catalogDemoSeriesAt.
 */
private val catalogDemoRouteOffsets by lazy { DoubleArray(catalogDemoEnergy.size) { index -> catalogDemoMotionAt(index * IntegrationStepSeconds).meters } }

// Haversine distance between route start and end.
private val catalogDemoRouteLength by lazy {
    val start = CatalogDemoInputs.routeStart
    val end = CatalogDemoInputs.routeEnd
    val latitude = Math.toRadians(end.first - start.first) / 2.0
    val longitude = Math.toRadians(end.second - start.second) / 2.0
    val a = sin(latitude).pow(2) + cos(Math.toRadians(start.first)) *
        cos(Math.toRadians(end.first)) * sin(longitude).pow(2)
    // 6 371 000 m is the mean Earth radius; clamping a keeps asin inside its domain despite
    // rounding.
    6_371_000.0 * 2.0 * asin(sqrt(a.coerceIn(0.0, 1.0)))
}

private val catalogDemoTrafficSections by lazy {
    var startFraction = 0.0
    // Each input gives a section's end fraction and status, and its start is the previous end (0
    // for the first); also runs after the section is built, so the section keeps the old start.
    CatalogDemoInputs.trafficSections.map { (endFraction, statusCode) ->
        NavigationTrafficSection(startFraction * catalogDemoRouteLength, endFraction * catalogDemoRouteLength, statusCode)
            .also { startFraction = endFraction }
    }
}

private fun catalogDemoSeriesAt(series: DoubleArray, seconds: Double): Double {
    val position = seconds / IntegrationStepSeconds
    // Linear interpolation between neighbouring samples: 1.23 s is position ≈ 24.6, mixing samples
    // 24 and 25 at about 0.6. Times past the end read the last sample.
    val lower = floor(position).toInt().coerceIn(0, series.lastIndex)
    val upper = min(lower + 1, series.lastIndex)
    val fraction = (position - lower).coerceIn(0.0, 1.0)
    return series[lower] + (series[upper] - series[lower]) * fraction
}

private fun catalogDemoLoopSeconds(elapsedSeconds: Double): Double {
    // NaN, infinite and negative times all map to 0; 50 s → 2 s.
    val safeElapsed = elapsedSeconds.takeIf { it.isFinite() } ?: 0.0
    return safeElapsed.coerceAtLeast(0.0) % CatalogDemoDurationSeconds
}

fun catalogDemoSpeedAt(elapsedSeconds: Double): Double =
    catalogDemoMotionAt(catalogDemoLoopSeconds(elapsedSeconds)).speed

fun catalogDemoSnapshotAt(elapsedSeconds: Double): ThemeDataSnapshot {
    val loopSeconds = catalogDemoLoopSeconds(elapsedSeconds)
    val motion = catalogDemoMotionAt(loopSeconds)
    // Takes the latest presentation starting at or before the loop time; last throws if there is
    // none, so the list needs an entry at 0 s.
    val presentation = CatalogDemoInputs.presentations.last { it.atSeconds <= loopSeconds }
    val vehicle = CatalogDemoInputs.vehicle
    // Battery starts at 70 % and falls with the energy drawn: 0.5 kWh of 50 kWh usable → 69 %.
    val batteryPercent = (70.0 - catalogDemoSeriesAt(catalogDemoEnergy, loopSeconds) /
        vehicle.usableBatteryKilowattHours * 100.0).coerceIn(0.0, 100.0)
    // Charge predicted at the end of the loop, shown as the navigation arrival battery.
    val endBatteryPercent = (70.0 - catalogDemoEnergy.last() /
        vehicle.usableBatteryKilowattHours * 100.0)
        .coerceIn(0.0, 100.0)
    val routeTravelled = catalogDemoSeriesAt(catalogDemoRouteOffsets, loopSeconds)
    // Clamped because the plan's distance need not equal the great-circle route length.
    val progress = (routeTravelled / catalogDemoRouteLength).coerceIn(0.0, 1.0)
    // The frame clock advances from a fixed instant by the loop time, so it jumps back at each
    // wrap.
    val at = Instant.ofEpochSecond(1_789_466_400).plusNanos((loopSeconds * 1_000_000_000.0).toLong())
    // One maneuver object fills both maneuver and mapManeuver; left and right map to turn icons,
    // and other types serve as the icon name unchanged.
    val maneuver = ManeuverSnapshot(
        type = presentation.maneuverType,
        stepIndex = null,
        source = "demo_navigation",
        iconName = when (presentation.maneuverType) {
            "left" -> "turn_left"
            "right" -> "turn_right"
            else -> presentation.maneuverType
        },
        remainingMeters = presentation.maneuverMeters,
        instruction = presentation.instruction,
        roadName = presentation.roadName
    )
    val routeStart = CatalogDemoInputs.routeStart
    val routeEnd = CatalogDemoInputs.routeEnd
    // Range example: 69 % of 50 kWh = 34.5 kWh at 15 kWh/100 km → 230 km, with consumption floored
    // at 1. Remaining route below 0.01 m shows as 0, remaining time is 24 s minus loop time, and
    // arrival is fixed 24 s after the clock's base instant.
    return catalogPreviewBaseline.copy(
        presentationSource = PresentationSource.DEMO,
        speedKilometersPerHour = motion.speed,
        accelerationMetersPerSecondSquared = motion.acceleration,
        speedUpdatedAt = at,
        roadSpeedLimit = RoadSpeedLimitSnapshot(presentation.speedLimit, "demo_navigation", at, true),
        batteryPercent = batteryPercent.roundToInt(),
        rangeKilometers = batteryPercent / 100.0 *
            vehicle.usableBatteryKilowattHours / vehicle.referenceConsumptionKilowattHoursPer100Kilometers.coerceAtLeast(1.0) * 100.0,
        powerKilowatts = catalogDemoPower(motion),
        tripDistanceKilometers = 118.5 + motion.meters / 1_000.0,
        tripDurationSeconds = 5_025.0 + loopSeconds,
        vehicleNavigation = NavigationSnapshot(true, "vehicle",
            "\u5faa\u73af\u6f14\u793a\u8def\u7ebf", (catalogDemoRouteLength - routeTravelled).coerceAtLeast(0.0)
                .takeUnless { it < 0.01 } ?: 0.0, CatalogDemoDurationSeconds - loopSeconds,
            endBatteryPercent.roundToInt(), Instant.ofEpochSecond(1_789_466_424), progress, endBatteryPercent),
        navigationSession = NavigationSessionSnapshot(false, false, "", null),
        currentLocation = GeoPointSnapshot(
            routeStart.first + (routeEnd.first - routeStart.first) * progress,
            routeStart.second + (routeEnd.second - routeStart.second) * progress,
            "wgs84",
            at
        ),
        maneuver = maneuver,
        mapManeuver = maneuver,
        junctionImageAssetName = presentation.junctionAssetName,
        leftTurnSignalActive = presentation.leftSignal,
        rightTurnSignalActive = presentation.rightSignal,
        media = MediaSnapshot(
            title = "\u57ce\u5e02\u4e4b\u65c5",
            artist = "\u9a7e\u9a76\u6f14\u793a",
            playing = true,
            artworkAssetName = "navigation_dashboard_album_preview"
        ),
        weather = WeatherSnapshot(26.0, "clear", at, null, null, false),
        clock = at,
        updatedAt = at,
        laneGuidance = CatalogDemoInputs.laneGuidance.takeIf { presentation.hasLanes },
        demoNavigationTraffic = NavigationTrafficSnapshot(
            totalMeters = catalogDemoRouteLength,
            traveledMeters = progress * catalogDemoRouteLength,
            segmented = false,
            sections = catalogDemoTrafficSections
        ),
        demoMetadata = mapOf("elapsedSeconds" to loopSeconds),
        batteryPercentExact = batteryPercent,
        insideTemperatureCelsius = 22.0
    ).withSunTimes()
}

/** Static snapshot for the catalogue preview. */
fun catalogStaticPreviewSnapshot(): ThemeDataSnapshot = catalogPreviewBaseline

/**
 * Entry points used by the repository; durationSeconds equals CatalogDemoDurationSeconds.
 */
internal object DashboardDemoSnapshots {
  const val durationSeconds: Double = 24.0

  /**
   * Returns the lazily built baseline, the same instance on every read.
   */
  val previewDefault: ThemeDataSnapshot
    get() = catalogStaticPreviewSnapshot()

  fun at(elapsedSeconds: Double): ThemeDataSnapshot = catalogDemoSnapshotAt(elapsedSeconds)

  fun speedAt(elapsedSeconds: Double): Double = catalogDemoSpeedAt(elapsedSeconds)
}
