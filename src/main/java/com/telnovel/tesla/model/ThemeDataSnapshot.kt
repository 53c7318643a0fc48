/*
 * Holds one immutable picture of vehicle, phone, navigation, media, weather and sun data for a
 * theme to render, with null meaning a value is unknown. Three derived getters merge the separate
 * navigation sources into one active flag, one GPS-wait flag and one preferred route summary.
 * Fields after updatedAt have defaults, so callers may leave them out.
 */
package com.telnovel.tesla.model

import java.time.Instant

/**
 * As a data class, equals and hashCode cover every constructor property, including clock and
 * demoMetadata contents, so two snapshots differing only in clock compare unequal.
 */
data class ThemeDataSnapshot(
    val presentationSource: PresentationSource,
    val vehicleDataAvailable: Boolean,
    val vehicleBluetoothConnected: Boolean,
    val speedKilometersPerHour: Double?,
    val accelerationMetersPerSecondSquared: Double?,
    val speedUpdatedAt: Instant?,
    val roadSpeedLimit: RoadSpeedLimitSnapshot?,
    val batteryPercent: Int?,
    val rangeKilometers: Double?,
    val gear: String?,
    val powerKilowatts: Double?,
    val tripDistanceKilometers: Double?,
    val tripDurationSeconds: Double?,
    val vehicleNavigation: NavigationSnapshot,
    val phoneNavigation: NavigationSnapshot,
    val navigationSession: NavigationSessionSnapshot,
    val currentLocation: GeoPointSnapshot?,
    val maneuver: ManeuverSnapshot?,
    val mapManeuver: ManeuverSnapshot?,
    val leftTurnSignalActive: Boolean?,
    val rightTurnSignalActive: Boolean?,
    val media: MediaSnapshot?,
    val weather: WeatherSnapshot?,
    val clock: Instant,
    val updatedAt: Instant?,
    val junctionImageAssetName: String? = null,
    val laneGuidance: LaneGuidanceSnapshot? = null,
    val vehicleDriveUpdatedAt: Instant? = null,
    val vehicleBluetoothConnecting: Boolean = false,
    val navigationMap: NavigationMapSnapshot? = null,
    val junctionImageFilePath: String? = null,
    val speedSource: ThemeSpeedSource = ThemeSpeedSource.HOLD,
    val gearUpdatedAt: Instant? = null,
    val navigationSimulation: NavigationSimulationSnapshot? = null,
    val navigationRoadMarkers: List<NavigationRoadMarker> = emptyList(),
    val engineRPM: Double? = null,
    val vehicleRPMDisplayEnabled: Boolean = false,
    val vehicleBatteryDisplayEnabled: Boolean = true,
    val vehicleGearDisplayEnabled: Boolean = true,
    val vehicleBrandName: String? = null,
    val vehicleBrandLogoAssetName: String? = null,
    val vehicleBrandSportDecorationAssetName: String? = null,
    val demoMetadata: Map<String, Any> = emptyMap(),
    val altitudeMeters: Double? = null,
    val isNight: Boolean? = null,
    val sunriseEpoch: Long? = null,
    val sunsetEpoch: Long? = null,
    val nextSunsetEpoch: Long? = null,
    val batteryPercentExact: Double? = null,
    val phoneBatteryPercent: Int? = null,
    @Transient val vehicleSessionGeneration: String? = null,
    val intervalSpeed: IntervalSpeedSnapshot? = null,
    val currentLocality: String? = null,
    val insideTemperatureCelsius: Double? = null,
    val demoNavigationTraffic: NavigationTrafficSnapshot? = null,
    val fleetGear: FleetGearObservation? = null
) {
    // Any one of the four sources is enough: a non-null navigationMap alone makes this true even
    // when all three active flags are false.
    val navigationActive: Boolean
        get() = navigationSession.active ||
            phoneNavigation.active ||
            vehicleNavigation.active ||
            navigationMap != null
    // With no navigationMap the safe call gives null, which never equals WAITING_FOR_GPS, so only
    // the session flag decides.
    val navigationWaitingForFreshGps: Boolean
        get() = navigationSession.waitingForFreshGps ||
            navigationMap?.phase == DashboardNavigationPhase.WAITING_FOR_GPS

    // A running simulation wins; otherwise an active session uses the phone's navigation.
    val preferredNavigation: NavigationSnapshot
        get() = navigationSimulation?.summary ?: when {
            // Session wins over vehicle: with both active, the phone snapshot is returned.
            navigationSession.active -> phoneNavigation
            // When no source is active, the else branch still returns the phone snapshot, which
            // may itself be inactive.
            vehicleNavigation.active -> vehicleNavigation
            else -> phoneNavigation
        }
}
