/*
 * Shuts down the native Baidu map view when its hosting effect is disposed.
 */
package com.telnovel.tesla.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import kotlin.jvm.internal.Ref

internal class MapViewDisposable(
    private val nativeView: BaiduMapSurfaceView,
    private val retryLoad: Runnable,
    private val renderCache: BaiduMapRenderCache,
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val resumed: Ref.BooleanRef,
) : DisposableEffectResult {
    override fun dispose() {
        // Queued retry and camera runnables are removed and the pending camera cleared first, so
        // nothing posted to the view runs against the released map.
        nativeView.removeCallbacks(retryLoad)
        renderCache.pendingCameraRunnable?.let(nativeView::removeCallbacks)
        renderCache.pendingCameraRunnable = null
        renderCache.pendingCamera = null
        renderCache.camera = null
        lifecycleOwner.lifecycle.removeObserver(observer)
        // onPause runs only if the view was resumed, so each pause matches an earlier resume.
        if (resumed.element) nativeView.onPause()
        if (nativeView.ownsMap) {
            nativeView.map.setOnMapLoadedCallback(null)
            nativeView.map.setOnMapRenderCallbadk(null)
            nativeView.map.setOnMapLongClickListener(null)
            nativeView.map.setOnMapClickListener(null)
        }
        renderCache.roadMarkers.clear()
        // Release comes last, after the callbacks and listeners above are detached and the road
        // markers cleared.
        nativeView.release()
    }
}
