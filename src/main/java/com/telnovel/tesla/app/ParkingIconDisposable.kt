/*
 * Recycles the parking marker icon when its effect ends; a null icon is skipped.
 */
package com.telnovel.tesla.app

import androidx.compose.runtime.DisposableEffectResult
import com.baidu.mapapi.map.BitmapDescriptor

class ParkingIconDisposable(private val parkingIcon: BitmapDescriptor?) : DisposableEffectResult {
    override fun dispose() {
        parkingIcon?.recycle()
    }
}
