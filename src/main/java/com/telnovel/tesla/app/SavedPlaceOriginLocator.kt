/*
 * Looks up the current device location to serve as a saved place's route origin.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.DeviceLocationFix

import kotlinx.coroutines.CoroutineScope

internal class SavedPlaceOriginLocator(
    private val model: MainViewModel,
) {
    /**
     * Passes 30_000L to currentLocation, and the result may be null, so callers must handle a
     * missing fix.
     */
    suspend operator fun invoke(scope: CoroutineScope): DeviceLocationFix? =
        model.locationRepository.currentLocation(30_000L)
}
