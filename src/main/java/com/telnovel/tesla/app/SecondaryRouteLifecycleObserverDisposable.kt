/*
 * Disposal handle that removes a secondary route's lifecycle observer from its owner when the
 * surrounding Compose effect is disposed.
 */
package com.telnovel.tesla.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

private class SecondaryRouteLifecycleObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * Each effect run registers a new observer, so removing it here keeps the observers from
     * piling up across recompositions.
     */
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
