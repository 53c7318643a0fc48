/*
 * Ends a map backdrop capture when its Compose effect is disposed. It undoes each hook the capture
 * set up: the shared active flag, the queued request, a lifecycle observer, the snapshot-request
 * delegate, and the camera-settled and tile-loaded callbacks.
 */
package com.telnovel.tesla.app

import android.graphics.Bitmap
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.baidu.mapapi.map.BaiduMap
import kotlin.jvm.internal.Ref

internal class BackdropCaptureDisposable(
    private val active: Ref.BooleanRef,
    private val captures: MapBackdropCapture<Bitmap>,
    private val request: MapBackdropCapture.Request<Bitmap>,
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val renderCache: BaiduMapRenderCache,
    private val nativeView: BaiduMapSurfaceView,
    private val map: BaiduMap,
    private val requestBackdropSnapshotDelegate: MutableState<(() -> Unit)?>,
) : DisposableEffectResult {
    override fun dispose() {
        // The flag is shared by reference, so code still holding it sees the capture as over
        // before the request is cancelled.
        active.element = false
        captures.cancel(request)
        lifecycleOwner.lifecycle.removeObserver(observer)
        requestBackdropSnapshotDelegate.value = null
        // Clearing this stops BaiduMapStatusListener.onMapStatusChangeFinish from calling into a
        // capture that has ended.
        renderCache.onCameraSettled = null
        if (nativeView.ownsMap) map.setOnMapTileLoadedCallback(null)
    }
}
