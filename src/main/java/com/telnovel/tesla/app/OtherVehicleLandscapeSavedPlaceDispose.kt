package com.telnovel.tesla.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

private class OtherVehicleLandscapeSavedPlaceDispose(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val pendingSavedPlace: MutableState<SavedPlace?>,
) : DisposableEffectResult {
    /**
     * Removes the observer first, so lifecycle events stop before cancelSavedPlaceNavigation runs
     * on the pending place.
     */
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        cancelSavedPlaceNavigation(pendingSavedPlace)
    }
}
