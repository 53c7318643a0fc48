/*
 * Converts sensor readings into a smoothed screen-space brand gravity held in shared Compose
 * state, timing each step from a timestamp the listener shares with its creator;
 * SensorListenerDisposer later unregisters it and resets that state.
 */
package com.telnovel.tesla.app

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.view.Surface
import android.view.View

import androidx.compose.runtime.MutableState

import kotlin.jvm.internal.Ref

internal class BrandGravitySensorListener(
    private val enabled: Boolean,
    private val lastTimestamp: Ref.LongRef,
    private val view: View,
    private val gravity: MutableState<BrandGravity>
) : SensorEventListener {
    override fun onSensorChanged(event: SensorEvent) {
        // Needs at least the x and y values; when disabled, neither state nor timestamp changes.
        if (!enabled || event.values.size < 2) return
        // Seconds since the previous event; assumes one 60 Hz frame for the first event
        val dt = if (lastTimestamp.element == 0L) 1.0 / 60.0
            else (event.timestamp - lastTimestamp.element) / 1_000_000_000.0
        lastTimestamp.element = event.timestamp
        // Dividing by standard gravity maps 9.81 m/s² to 1.0; without a display, rotation falls
        // back to ROTATION_0.
        gravity.value = filterBrandGravity(gravity.value, brandScreenGravity(event.values[0] / SensorManager.GRAVITY_EARTH.toDouble(), event.values[1] / SensorManager.GRAVITY_EARTH.toDouble(), view.display?.rotation ?: Surface.ROTATION_0), dt)
    }
    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
}
