/*
 * Disposal handle for a Compose effect that unregisters a touch-exploration listener from the
 * accessibility manager.
 */
package com.telnovel.tesla.app

import android.view.accessibility.AccessibilityManager
import androidx.compose.runtime.DisposableEffectResult

private class DashboardStorePreviewTouchExplorationDisposable(
    private val accessibility: AccessibilityManager?,
    private val listener: AccessibilityManager.TouchExplorationStateChangeListener,
) : DisposableEffectResult {
    override fun dispose() {
        // Does nothing when no manager was available.
        accessibility?.removeTouchExplorationStateChangeListener(listener)
    }
}
