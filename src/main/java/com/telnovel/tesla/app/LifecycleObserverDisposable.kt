/*
 * Undoes a lifecycle-observer registration when its Compose disposable effect ends. It removes the
 * observer from the owner's lifecycle and, if a deletion page was given, invalidates that page's
 * confirmation.
 */
package com.telnovel.tesla.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

private class LifecycleObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val deletionPage: TeslaAccountDeletionPage?,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        deletionPage?.invalidateConfirmation()
    }
}
