package com.telnovel.tesla.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

private class LifecycleObserverDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * Detaches the observer when the owning effect leaves composition or restarts.
     */
    override fun dispose() {
        lifecycle.removeObserver(observer)
    }
}
