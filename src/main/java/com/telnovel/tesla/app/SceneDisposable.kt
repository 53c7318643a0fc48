/*
 * Disposable-effect cleanup that removes the lifecycle observer and marks the scene inactive. When
 * the scene is null, only the observer is removed.
 */
package com.telnovel.tesla.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.telnovel.tesla.vehiclelab.VehicleLabRenderer

internal class SceneDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val activeScene: VehicleLabRenderer?,
) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
        activeScene?.setActive(false)
    }
}
