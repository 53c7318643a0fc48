/*
 * Recycles the destination and user marker icons when their effect is disposed; a null icon is
 * skipped.
 */
package com.telnovel.tesla.app

import androidx.compose.runtime.DisposableEffectResult
import com.baidu.mapapi.map.BitmapDescriptor

class BitmapRecycleDisposable(
    private val destinationIcon: BitmapDescriptor?,
    private val userIcon: BitmapDescriptor?,
) : DisposableEffectResult {
    override fun dispose() {
        destinationIcon?.recycle()
        userIcon?.recycle()
    }
}
