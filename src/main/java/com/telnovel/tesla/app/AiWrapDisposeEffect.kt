/*
 * Tears down the wrap screen's 3D preview when its Compose effect leaves: it cancels any running
 * apply job, stops lifecycle observation, then deactivates and releases the renderer.
 */
package com.telnovel.tesla.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.Job

internal class AiWrapDisposeEffect(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val renderer: ProductionVehicleRenderer,
    private val applicationJob: MutableState<Job?>
) : DisposableEffectResult {
    override fun dispose() {
        // A null job means nothing is running, so the cancel is skipped.
        applicationJob.value?.cancel()
        lifecycleOwner.lifecycle.removeObserver(observer)
        renderer.deactivate()
        renderer.release()
    }
}
