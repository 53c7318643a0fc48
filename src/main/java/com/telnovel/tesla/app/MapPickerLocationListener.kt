/*
 * Writes Android location callbacks into a shared Compose feed state. Each new fix goes through
 * updateMapPickerLocationFeed, and any disabled provider triggers a recheck of every watched
 * provider. Enabled and status callbacks are ignored, so a disabled feed stays that way until
 * something else writes it.
 */
package com.telnovel.tesla.app

import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import androidx.compose.runtime.MutableState

internal class MapPickerLocationListener(
    private val feed: MutableState<MapPickerLocationFeed>,
    private val providers: List<String>,
    private val locationManager: LocationManager
) : LocationListener {
    override fun onLocationChanged(location: Location) {
        updateMapPickerLocationFeed(feed, location)
    }

    // Reports location as disabled once none of the watched providers is enabled anymore.
    override fun onProviderDisabled(provider: String) {
        if (providers.none { providerName ->
                runCatching { locationManager.isProviderEnabled(providerName) }.getOrDefault(false)
            }) {
            feed.value = MapPickerLocationFeed(MapPickerLocationAvailability.LOCATION_DISABLED)
        }
    }

    override fun onProviderEnabled(provider: String) = Unit

    @Suppress("DEPRECATION", "OVERRIDE_DEPRECATION")
    override fun onStatusChanged(provider: String, status: Int, extras: Bundle?) = Unit
}
