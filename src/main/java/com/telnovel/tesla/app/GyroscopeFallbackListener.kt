/*
 * Detects a motionless device from gyroscope readings and publishes a zero-speed sample in place
 * of GPS. It computes the rotation-rate magnitude, starts a still timer when it falls below 0.05
 * rad/s and resets the timer on any faster reading. After 500 ms of stillness it rewrites the
 * speed history shared with GpsSpeedListener, so the next GPS fix measures acceleration from zero,
 * then calls stopGyroscopeFallback.
 */
package com.telnovel.tesla.app

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.os.SystemClock
import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref
import kotlin.math.sqrt

internal class GyroscopeFallbackListener(
    private val gyroStationaryStartNanos: Ref.ObjectRef<Long?>,
    private val previousSpeed: Ref.DoubleRef,
    private val previousTimestampNanos: Ref.ObjectRef<Long?>,
    private val lowSpeedStartNanos: Ref.ObjectRef<Long?>,
    private val lastReportedRawSpeed: Ref.ObjectRef<Double?>,
    private val stopGyroscopeFallback: () -> Unit,
    private val stateDelegate: MutableState<GpsFeedState>
) : SensorEventListener {
    private val gyroStationaryThresholdRadiansPerSecond = 0.05
    private val gyroFallbackStableMilliseconds = 500L

    override fun onSensorChanged(event: SensorEvent) {
        // Ignores other sensor types and events carrying fewer than three axis values.
        if (event.sensor.type != Sensor.TYPE_GYROSCOPE || event.values.size < 3) {
            return
        }
        val x = event.values[0].toDouble()
        val y = event.values[1].toDouble()
        val z = event.values[2].toDouble()
        // Readings of (0.03, 0.03, 0.02) give about 0.047 rad/s, which counts as still.
        val rotation = sqrt(x * x + y * y + z * z)
        if (rotation >= gyroStationaryThresholdRadiansPerSecond) {
            gyroStationaryStartNanos.element = null
            return
        }
        val start = gyroStationaryStartNanos.element
        if (start == null) {
            gyroStationaryStartNanos.element = event.timestamp
            return
        }
        // Sensor timestamps are nanoseconds, so 500 ms is compared as 500,000,000.
        if (event.timestamp - start < gyroFallbackStableMilliseconds * 1_000_000L) {
            return
        }
        // The device has been still long enough: report a stationary sample.
        previousSpeed.element = 0.0
        // Uses elapsed realtime, the clock behind GPS fix timestamps, so the next fix can measure
        // its span.
        previousTimestampNanos.element = SystemClock.elapsedRealtimeNanos()
        lowSpeedStartNanos.element = null
        lastReportedRawSpeed.element = 0.0
        stateDelegate.value = GpsFeedState(
            availability = SpeedFeedAvailability.AVAILABLE,
            sample = RealSpeedSample(
                0.0,
                0.0,
                SystemClock.elapsedRealtime(),
                previousTimestampNanos.element!!,
                true
            )
        )
        stopGyroscopeFallback()
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) = Unit
}
