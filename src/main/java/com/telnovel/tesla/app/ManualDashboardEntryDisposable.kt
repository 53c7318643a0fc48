/*
 * Cleanup result for a Compose DisposableEffect: when the effect leaves or restarts, it
 * unregisters the lifecycle observer and resets the shared request state to null.
 */
package com.telnovel.tesla.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

internal class ManualDashboardEntryDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val request: MutableState<Any?>,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
        request.value = null
    }
}
