/*
 * Turns GPS fixes into speed samples published through a Compose state. Each fix first calls
 * stopGyroscopeFallback, converts metres per second to km/h, snaps a speed held under 2 km/h for
 * two seconds to zero, and derives a smoothed acceleration from the previous shown speed. The Ref
 * holders are shared with GyroscopeFallbackListener, which resets the same history fields, so both
 * listeners keep one running speed history.
 */
package com.telnovel.tesla.app

import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref
import kotlin.ranges.coerceAtLeast

internal class GpsSpeedListener(
    private val stopGyroscopeFallback: () -> Unit,
    private val lastLocationElapsedMilliseconds: Ref.LongRef,
    private val lastReportedRawSpeed: Ref.ObjectRef<Double?>,
    private val lowSpeedStartNanos: Ref.ObjectRef<Long?>,
    private val previousTimestampNanos: Ref.ObjectRef<Long?>,
    private val previousSpeed: Ref.DoubleRef,
    private val smoothedAcceleration: Ref.DoubleRef,
    private val mainHandler: Handler,
    private val startGyroscopeFallback: Runnable,
    private val stateDelegate: MutableState<GpsFeedState>
) : LocationListener {
    /**
     * Weight of the newest acceleration in the moving average; a smoothed 1.0 and a new 2.0 give
     * 1.0 + (2.0 - 1.0) * 0.3 = 1.3.
     */
    private val accelerationSmoothingAlpha = 0.30
    private val sensorFusionOffDelayMilliseconds = 1_500L
    private val lowSpeedKilometersPerHour = 2.0
    /**
     * Two seconds in nanoseconds, matching the elapsed-realtime nanosecond timestamps used below.
     */
    private val lowSpeedStableNanos = 2_000_000_000L

    @Deprecated("Deprecated in Android")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit

    override fun onProviderEnabled(provider: String) = Unit

    /**
     * Only losing the GPS provider changes state; other providers are ignored.
     */
    override fun onProviderDisabled(provider: String) {
        if (provider == LocationManager.GPS_PROVIDER) {
            stopGyroscopeFallback()
            stateDelegate.value = GpsFeedState(SpeedFeedAvailability.LOCATION_DISABLED)
        }
    }

    override fun onLocationChanged(location: Location) {
        stopGyroscopeFallback()
        lastLocationElapsedMilliseconds.element = SystemClock.elapsedRealtime()
        // A fix without a usable speed clears the last raw speed but leaves the acceleration
        // history untouched.
        if (!location.hasSpeed() || location.speed < 0f || !location.speed.isFinite()) {
            lastReportedRawSpeed.element = null
            stateDelegate.value = GpsFeedState(
                availability = SpeedFeedAvailability.WAITING,
                message = "GPS 已连接，但尚未提供真实车速"
            )
            return
        }
        // A timestamp of zero or less falls back to the current elapsed-realtime clock.
        val timestampNanos = location.elapsedRealtimeNanos.takeIf { it > 0L }
            ?: SystemClock.elapsedRealtimeNanos()
        val rawSpeed = (location.speed * 3.6).coerceAtLeast(0.0)
        lastReportedRawSpeed.element = rawSpeed
        val isLowSpeed = rawSpeed < lowSpeedKilometersPerHour
        val lowSpeedStart = if (isLowSpeed) {
            // Keeps the first low-speed timestamp across consecutive low fixes; any fix at or
            // above 2 km/h clears it.
            lowSpeedStartNanos.element ?: timestampNanos.also { lowSpeedStartNanos.element = it }
        } else {
            lowSpeedStartNanos.element = null
            null
        }
        // A speed that stays low long enough is reported as standing still.
        val displaySpeed = if (
            lowSpeedStart != null &&
            timestampNanos - lowSpeedStart >= lowSpeedStableNanos
        ) {
            0.0
        } else {
            rawSpeed
        }
        val startedAt = previousTimestampNanos.element
        // A missing or non-increasing previous timestamp gives zero, avoiding a zero or negative
        // time span.
        val acceleration = if (startedAt == null || timestampNanos <= startedAt) {
            0.0
        } else {
            // Speeds are in km/h, so dividing by 3.6 yields m/s²; 36 to 54 km/h over 2 s gives 18
            // / 2 / 3.6 = 2.5.
            val elapsedSeconds = (timestampNanos - startedAt) / 1_000_000_000.0
            (displaySpeed - previousSpeed.element) / elapsedSeconds / 3.6
        }
        smoothedAcceleration.element += (acceleration - smoothedAcceleration.element) * accelerationSmoothingAlpha
        // Stores the shown, possibly snapped, speed so the next acceleration is measured from it.
        previousSpeed.element = displaySpeed
        previousTimestampNanos.element = timestampNanos
        // The final flag marks the sample stationary exactly when the shown speed is zero.
        stateDelegate.value = GpsFeedState(
            availability = SpeedFeedAvailability.AVAILABLE,
            sample = RealSpeedSample(
                displaySpeed,
                smoothedAcceleration.element,
                SystemClock.elapsedRealtime(),
                timestampNanos,
                displaySpeed == 0.0
            )
        )
        // Only moving fixes slower than 10 km/h schedule the fallback 1.5 s later.
        if (rawSpeed > 0.0 && rawSpeed < 10.0) {
            mainHandler.postDelayed(startGyroscopeFallback, sensorFusionOffDelayMilliseconds)
        }
    }
}
