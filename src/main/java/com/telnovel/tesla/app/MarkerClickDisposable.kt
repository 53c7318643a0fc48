/*
 * Removes one marker click listener from the map when its effect ends; other marker listeners stay
 * registered.
 */
package com.telnovel.tesla.app

import androidx.compose.runtime.DisposableEffectResult
import com.baidu.mapapi.map.BaiduMap

class MarkerClickDisposable(
    private val map: BaiduMap,
    private val listener: BaiduMap.OnMarkerClickListener,
) : DisposableEffectResult {
    override fun dispose() {
        map.removeMarkerClickListener(listener)
    }
}
