/*
 * Undoes map status hooks when their effect ends. Any pending finder-camera refinement is
 * cancelled. If the view owns the map, its status-change and touch listeners are removed.
 */
package com.telnovel.tesla.app

import androidx.compose.runtime.DisposableEffectResult
import com.baidu.mapapi.map.BaiduMap

internal class MapStatusDisposable(
    private val renderCache: BaiduMapRenderCache,
    private val nativeView: BaiduMapSurfaceView,
    private val map: BaiduMap,
) : DisposableEffectResult {
    override fun dispose() {
        renderCache.finderCamera.cancelRefinement()
        if (nativeView.ownsMap) {
            map.setOnMapStatusChangeListener(null)
            map.setOnMapTouchListener(null)
        }
    }
}
