/*
 * Undoes a screen's setup when a Compose DisposableEffect is disposed. It detaches a lifecycle
 * observer, then sets the seat heat and temperature picker states to null.
 */
package com.telnovel.tesla.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

internal class VehicleControlsFeatureScreenDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val seatHeatSelection: MutableState<SeatHeatOffer?>,
    private val temperatureTarget: MutableState<VehicleTemperatureOffer?>,
) : DisposableEffectResult {
    override fun dispose() {
        // Removing the observer here means the lifecycle keeps no reference to it after disposal.
        lifecycle.removeObserver(observer)
        seatHeatSelection.clearScopedPickers(temperatureTarget)
    }
}

/** Closes the seat heat and temperature pickers that belong to the controls screen. */
internal fun MutableState<SeatHeatOffer?>.clearScopedPickers(temperatureTarget: MutableState<VehicleTemperatureOffer?>) {
    value = null
    temperatureTarget.value = null
}
