/*
 * Cleanup returned by a Compose disposable effect. When the effect leaves composition, it first
 * removes the lifecycle observer from its owner and then cancels the home paging work.
 */
package com.telnovel.tesla.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

private class OtherVehicleHomeDispose(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val paging: OtherVehicleHomePaging,
) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
        paging.cancel()
    }
}
