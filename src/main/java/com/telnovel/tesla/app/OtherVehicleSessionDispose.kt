/*
 * Cleanup for an other-vehicle session effect. When the effect leaves composition, it stops
 * observing the owner's lifecycle, then resets the OBD repository context with null and both flags
 * false.
 */
package com.telnovel.tesla.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.telnovel.tesla.data.obd.AndroidObdRepository

private class OtherVehicleSessionDispose(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val repository: AndroidObdRepository,
) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
        repository.setContext(null, false, false)
    }
}
