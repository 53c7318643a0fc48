/*
 * Cleanup handle for a notification permission request: on dispose it first invalidates the
 * request and then removes the lifecycle observer from the owner.
 */
package com.telnovel.tesla.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

private class NotificationPermissionDisposable(
    private val permissionIntent: NotificationPermissionRequest,
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        // This runs before the observer is removed, so the request is already invalid by the time
        // observation stops.
        permissionIntent.invalidate()
        owner.lifecycle.removeObserver(observer)
    }
}
