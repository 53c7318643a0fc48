package com.telnovel.tesla.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

/**
 * Undoes the screen's setup when it leaves composition.
 */
private class VehicleControlsFeatureScreenDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val seatHeatSelection: MutableState<VehicleControlSeatHeatSelection?>,
    private val temperatureTarget: MutableState<VehicleControlTemperatureTarget?>,
) : DisposableEffectResult {
    /**
     * Removes the observer so the lifecycle stops calling it, then clears the scoped pickers.
     */
    override fun dispose() {
        lifecycle.removeObserver(observer)
        seatHeatSelection.clearScopedPickers(temperatureTarget)
    }
}
