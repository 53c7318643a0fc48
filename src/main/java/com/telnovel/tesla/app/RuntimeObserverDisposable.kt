package com.telnovel.tesla.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import kotlin.jvm.internal.Ref

internal class RuntimeObserverDisposable(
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

/** A theme's hold on the device sensors; stopping it runs the release given when it was taken. */
internal class SensorRuntimeSubscription(val themeId: String, private val release: () -> Unit) {
    fun stop() = release()
}

/** Stops the held lease only when it still belongs to this theme, and clears the holder first. */
private fun stopLease(subscription: Ref.ObjectRef<SensorRuntimeSubscription?>, themeId: String) {
    val current = subscription.element?.takeIf { it.themeId == themeId } ?: return
    subscription.element = null
    current.stop()
}
