/*
 * Ends a location feed effect by detaching the listener from the location manager, so no further
 * fixes reach the feed.
 */
package com.telnovel.tesla.app

import android.location.LocationManager
import androidx.compose.runtime.DisposableEffectResult

private class MapPickerLocationFeedDisposableThree(
    private val locationManager: LocationManager,
    private val listener: MapPickerLocationListener
) : DisposableEffectResult {
    override fun dispose() {
        locationManager.removeUpdates(listener)
    }
}
