/*
 * Detaches a lifecycle observer from its owner when the holding DisposableEffect is disposed.
 */
package com.telnovel.tesla.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class ChargingDetailObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        // Needs the same observer instance that was added; removing one that is not registered
        // does nothing.
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
