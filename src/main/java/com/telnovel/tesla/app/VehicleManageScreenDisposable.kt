/*
 * Cleans up after a vehicle manage screen's Compose effect: dispose removes the lifecycle
 * observer, cancels any pending vehicle authorization held in the shared state, then leaves cloud
 * key recovery if one was given.
 */
package com.telnovel.tesla.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.telnovel.tesla.data.CloudKeyRecoveryController

private class VehicleManageScreenDisposable(
    private val lifecycleOwner: androidx.lifecycle.LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val recovery: CloudKeyRecoveryController?,
    private val pendingVehicleAuthorization: MutableState<PendingVehicleAuthorization?>,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        cancelPendingVehicleAuthorization(pendingVehicleAuthorization)
        recovery?.leave()
    }
}
