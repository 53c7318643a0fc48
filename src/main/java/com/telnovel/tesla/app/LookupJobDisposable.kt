/*
 * Cancels a pending lookup job and detaches map click listeners when their effect ends.
 */
package com.telnovel.tesla.app

import androidx.compose.runtime.DisposableEffectResult
import com.baidu.mapapi.map.BaiduMap
import kotlinx.coroutines.Job
import kotlin.jvm.internal.Ref

internal class LookupJobDisposable(
    private val lookup: Ref.ObjectRef<Job?>,
    private val nativeView: BaiduMapSurfaceView,
    private val map: BaiduMap,
    private val pointSelection: BaiduMapPointSelection?,
) : DisposableEffectResult {
    override fun dispose() {
        lookup.element?.cancel()
        if (nativeView.ownsMap) {
            map.setOnMapLongClickListener(null)
            // The click listener is cleared only if a point selection was given. Both listeners
            // are cleared only when the view owns the map.
            if (pointSelection != null) map.setOnMapClickListener(null)
        }
    }
}
