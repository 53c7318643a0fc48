/*
 * Merges OBD readings from a non-Tesla vehicle with GPS data into a ThemeDataSnapshot. setContext
 * sets the brand and wipes OBD state when the brand changes. updateObd stores each sample and
 * derives acceleration from the previous one. adapt picks OBD speed first, then GPS, then none,
 * depending on how fresh each timestamp is at the given now. The fields are mutable and have no
 * synchronization.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.ThemeDataSnapshot
import com.telnovel.tesla.model.ThemeSpeedSource
import java.time.Duration
import java.time.Instant

class OtherVehicleThemeState {
    var brand: String? = null
        private set
    private var logo: String? = null
    private var sport: String? = null
    private var speed: Double? = null
    private var speedAt: Instant? = null
    private var rpm: Double? = null
    private var rpmAt: Instant? = null
    private var connected = false
    private var acceleration: Double? = null

    fun setContext(brand: String?, logo: String?, sport: String?): Boolean {
        // A blank name or "Tesla" counts as no brand, so switching from "Tesla" to "" triggers no
        // reset; the return value tells the caller whether OBD state was cleared.
        val normalizedBrand = brand?.takeIf { it.isNotBlank() && it != "Tesla" }
        val resetRequired = this.brand != normalizedBrand
        if (resetRequired) clear()
        this.brand = normalizedBrand
        this.logo = logo
        this.sport = sport
        return resetRequired
    }

    fun updateObd(speed: Double?, speedAt: Instant?, rpm: Double?, rpmAt: Instant?, connected: Boolean) {
        val nextSpeed = speed?.takeIf { it.isFinite() && it >= 0.0 }
        // Acceleration is in m/s². It is null without a new sample, 0.0 for a first sample, and
        // unchanged for a repeated timestamp; 36 to 45 km/h over 0.5 s gives 9 / 3.6 / 0.5 = 5.0.
        acceleration = when {
            nextSpeed == null || speedAt == null -> null
            this.speed == null || this.speedAt == null -> 0.0
            this.speedAt == speedAt -> acceleration
            else -> {
                val seconds = Duration.between(this.speedAt, speedAt).let { it.seconds + it.nano / NanoUnit }
                // Samples too far apart give no usable acceleration.
                if (seconds <= 0.0 || seconds > 1.5) 0.0
                else (nextSpeed - (this.speed ?: 0.0)) / 3.6 / seconds
            }
        }
        this.speed = nextSpeed
        this.speedAt = speedAt
        this.rpm = rpm?.takeIf { it.isFinite() && it >= 0.0 }
        this.rpmAt = rpmAt
        this.connected = connected
        // On disconnect, the values just stored are wiped as well.
        if (!connected) clear()
    }

    /**
     * Drops the OBD readings and acceleration but keeps the brand, logo and sport.
     */
    fun clear() {
        speed = null
        speedAt = null
        rpm = null
        rpmAt = null
        connected = false
        acceleration = null
    }

    /**
     * True only when the timestamp is at most the given milliseconds old and not in the future; a
     * null time is never fresh.
     */
    private fun fresh(now: Instant, time: Instant?, milliseconds: Long): Boolean =
        time != null && Duration.ofMillis(milliseconds)
            .let { maximum -> Duration.between(time, now) in Duration.ZERO..maximum }

    fun adapt(
        snapshot: ThemeDataSnapshot,
        gpsSpeed: Double?,
        gpsAt: Instant?,
        gpsAcceleration: Double?,
        now: Instant,
    ): ThemeDataSnapshot {
        // OBD values need a live connection and speed at most 1.5 s old or rpm at most 5 s old;
        // GPS speed may be up to 3 s old.
        val obdSpeed = speed?.takeIf { connected && fresh(now, speedAt, 1500L) }
        val obdRpm = rpm?.takeIf { connected && fresh(now, rpmAt, 5000L) }
        val safeGpsSpeed = gpsSpeed?.takeIf { fresh(now, gpsAt, 3000L) }
        val speedValue = when {
            // A moving OBD speed is shown 1 km/h higher, so 50.0 becomes 51.0, while zero stays
            // 0.0.
            obdSpeed != null -> if (obdSpeed > 0.0) obdSpeed + 1.0 else 0.0
            safeGpsSpeed != null -> safeGpsSpeed
            else -> null
        }
        val accelerationValue = when {
            obdSpeed != null -> acceleration
            safeGpsSpeed == null -> null
            // Falling back from OBD to GPS reports 0.0, and a GPS sample already in the snapshot
            // keeps its earlier acceleration.
            snapshot.speedSource == ThemeSpeedSource.OBD -> 0.0
            snapshot.speedSource == ThemeSpeedSource.GPS && snapshot.speedUpdatedAt == gpsAt ->
                snapshot.accelerationMetersPerSecondSquared
            else -> gpsAcceleration
        }
        val speedSource = when {
            obdSpeed != null -> ThemeSpeedSource.OBD
            safeGpsSpeed != null -> ThemeSpeedSource.GPS
            else -> ThemeSpeedSource.HOLD
        }
        val speedUpdatedAt = when {
            obdSpeed != null -> speedAt
            safeGpsSpeed != null -> gpsAt
            else -> null
        }
        // Vehicle data counts as available if either OBD value is fresh. The drive time is the
        // newer fresh OBD timestamp, or null.
        val obdOdometer = obdSpeed != null || obdRpm != null
        val vehicleUpdatedAt = listOfNotNull(
            if (obdSpeed != null) speedAt else null,
            if (obdRpm != null) rpmAt else null,
        ).maxOrNull()
        // Navigation is forced inactive, and temperature, battery and range are cleared rather
        // than carried over from the input snapshot.
        return snapshot.copy(
            speedKilometersPerHour = speedValue,
            accelerationMetersPerSecondSquared = accelerationValue,
            speedUpdatedAt = speedUpdatedAt,
            vehicleNavigation = snapshot.vehicleNavigation.copy(active = false),
            vehicleDataAvailable = obdOdometer,
            vehicleRPMDisplayEnabled = true,
            engineRPM = obdRpm,
            updatedAt = now,
            vehicleDriveUpdatedAt = vehicleUpdatedAt,
            speedSource = speedSource,
            vehicleBluetoothConnected = connected,
            vehicleBrandName = brand,
            vehicleBrandLogoAssetName = logo,
            vehicleBrandSportDecorationAssetName = sport,
            insideTemperatureCelsius = null,
            batteryPercent = null,
            batteryPercentExact = null,
            rangeKilometers = null,
        )
    }
}
/**
 * Nanoseconds per second, used to add a Duration's nano part as a fraction: 1 s plus 500,000,000
 * ns gives 1.5.
 */
private const val NanoUnit = 1_000_000_000.0
