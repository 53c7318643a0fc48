/*
 * Suspends the caller until gyroscope readings, reduced to a rotation magnitude with a millisecond
 * timestamp, make a DashboardStationaryState report true from its update method. All work runs on
 * the main thread. The listener is registered on a main-looper handler, so sensor callbacks and
 * the coroutine share that thread. The listener is unregistered when the state reports true, on
 * cancellation, or when registration throws. Without a SensorManager or a gyroscope, the call does
 * not return; it ends only by cancellation.
 */
package com.telnovel.tesla.data

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Handler
import android.os.Looper
import kotlin.coroutines.resume
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

class AndroidDashboardStationaryDetector(
    context: Context
) : DashboardStationaryDetector {
    private val sensors = context.applicationContext.getSystemService(SensorManager::class.java)

    override suspend fun awaitStationary() {
        withContext(Dispatchers.Main.immediate) {
            // Both fallbacks suspend forever, so a device lacking either one leaves this call
            // waiting until its scope is cancelled.
            val manager = sensors ?: awaitCancellation()
            val sensor = manager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) ?: awaitCancellation()
            suspendCancellableCoroutine<Unit> { continuation ->
                val state = DashboardStationaryState()
                val listener = object : SensorEventListener {
                    override fun onSensorChanged(event: SensorEvent) {
                        // Events delivered after the continuation has resumed or been cancelled
                        // are ignored, so resume runs at most once.
                        if (!continuation.isActive || event.sensor.type != Sensor.TYPE_GYROSCOPE || event.values.size < 3) return
                        val x = event.values[0].toDouble()
                        val y = event.values[1].toDouble()
                        val z = event.values[2].toDouble()
                        // Euclidean norm of the three axis rates in rad/s; for example (0.3, 0.4,
                        // 0.0) gives 0.5.
                        val magnitude = sqrt(x * x + y * y + z * z)
                        // Event timestamps are in nanoseconds; the state works in milliseconds.
                        if (state.update(magnitude, event.timestamp / 1_000_000L)) {
                            // Unregisters before resuming, so no further events reach the finished
                            // listener.
                            manager.unregisterListener(this)
                            continuation.resume(Unit)
                        }
                    }

                    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
                }
                // Installed before registration so a cancellation that lands during
                // registerListener still removes the listener.
                continuation.invokeOnCancellation { manager.unregisterListener(listener) }
                try {
                    // 100_000 µs asks for roughly one sample every 100 ms.
                    manager.registerListener(
                        listener,
                        sensor,
                        100_000,
                        Handler(Looper.getMainLooper())
                    )
                    // The block runs on the main thread, so no sensor event can resume the
                    // continuation before this check; inactive here means it was cancelled.
                    if (!continuation.isActive) {
                        manager.unregisterListener(listener)
                    }
                } catch (exception: RuntimeException) {
                    // After a registration failure the listener is removed but the continuation is
                    // not resumed, so the call waits for cancellation.
                    manager.unregisterListener(listener)
                }
            }
        }
    }
}
