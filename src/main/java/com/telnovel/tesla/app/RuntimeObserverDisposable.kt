package com.telnovel.tesla.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import kotlin.jvm.internal.Ref

class RuntimeObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val subscription: Ref.ObjectRef<SensorRuntimeSubscription?>,
    private val themeId: String,
) : DisposableEffectResult {
    /**
     * Detaches the lifecycle observer first, then stops this theme's sensor lease held in
     * subscription.
     */
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        stopLease(subscription, themeId)
    }
}
