/*
 * Cleans up a GPS speed effect when Compose disposes it: first stops the gyroscope fallback, then
 * unregisters the location listener from the location manager.
 */
package com.telnovel.tesla.app

import android.location.LocationManager
import androidx.compose.runtime.DisposableEffectResult

internal class GpsListenerDisposable(
    private val stopGyroscopeFallback: () -> Unit,
    private val locationManager: LocationManager,
    private val listener: GpsSpeedListener
) : DisposableEffectResult {
    override fun dispose() {
        stopGyroscopeFallback()
        locationManager.removeUpdates(listener)
    }
}
