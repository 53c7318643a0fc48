/*
 * Cleanup for the landscape saved-place effect. It stops observing the owner's lifecycle, then
 * cancels any pending saved-place navigation held in shared Compose state.
 */
package com.telnovel.tesla.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.telnovel.tesla.model.AddressPlace

/**
 * Pairs an address place with an analytics attempt.
 */
internal typealias SavedPlace = Pair<AddressPlace, AnalyticsAttempt>

private class OtherVehicleLandscapeSavedPlaceDispose(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val pendingSavedPlace: MutableState<SavedPlace?>,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        // Runs only after the observer is gone, so a late lifecycle event cannot act on the place
        // being cancelled.
        cancelSavedPlaceNavigation(pendingSavedPlace)
    }
}
