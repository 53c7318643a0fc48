/*
 * Effect cleanup that unregisters the lifecycle observer and then asks for the preview to be
 * hidden.
 */
package com.telnovel.tesla.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

private class ThemeCatalogDisposableResult(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val currentOnActionDelegate: State<(ThemeCatalogAction) -> Unit>,
) : androidx.compose.runtime.DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        // Reads the state's latest callback at dispose time, not one captured at creation, so the
        // current handler receives the hide action.
        val currentOnAction = currentOnActionDelegate.value
        currentOnAction(ThemeCatalogAction.SetPreviewVisibility(false))
    }
}
