/*
 * Effect cleanup that switches map-page phone tracking off when the effect ends.
 */
package com.telnovel.tesla.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

internal class PhoneTrackingDisposable(
    private val tracking: Boolean,
    private val latestAction: State<(VehicleFinderAction) -> Unit>,
) : DisposableEffectResult {
    override fun dispose() {
        // Reads the State at dispose time, so the newest callback gets the action.
        if (tracking) latestAction.value.invoke(
            VehicleFinderAction.SetPhoneTracking(false, FinderPhoneTrackingOwner.MAP_PAGE)
        )
    }
}
