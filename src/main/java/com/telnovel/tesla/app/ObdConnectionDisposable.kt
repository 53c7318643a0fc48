/*
 * Undoes an OBD settings effect. On dispose it first detaches the lifecycle observer, so no
 * further events reach it, and then tells the repository to leave settings.
 */
package com.telnovel.tesla.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

import com.telnovel.tesla.data.obd.ObdRepository

private class ObdConnectionDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val repository: ObdRepository,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
        repository.leaveSettings()
    }
}
