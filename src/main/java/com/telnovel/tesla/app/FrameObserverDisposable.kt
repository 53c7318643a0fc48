/*
 * Stops a frame loop posted on the map view when its effect ends. Clearing the shared flag halts
 * code that checks it, and removing the runnable drops any queued run. The lifecycle observer is
 * then detached.
 */
package com.telnovel.tesla.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import kotlin.jvm.internal.Ref

internal class FrameObserverDisposable(
    private val active: Ref.BooleanRef,
    private val nativeView: BaiduMapSurfaceView,
    private val frame: Runnable,
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        active.element = false
        nativeView.removeCallbacks(frame)
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
