/*
 * Unregisters the gravity listener, then resets shared gravity to a default BrandGravity so no
 * stale tilt stays in the state.
 */
package com.telnovel.tesla.app

import android.hardware.SensorManager

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class SensorListenerDisposer(
    private val manager: SensorManager?,
    private val listener: BrandGravitySensorListener,
    private val gravity: MutableState<BrandGravity>
) : DisposableEffectResult {
    override fun dispose() {
        manager?.unregisterListener(listener)
        gravity.value = BrandGravity()
    }
}
