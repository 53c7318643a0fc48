/*
 * On dispose, puts the system bar icon styles back after a screen has changed them, using the
 * saved navigation-bar value.
 */
package com.telnovel.tesla.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsControllerCompat

private class RestoreNavigationBarAppearance(
    private val controller: WindowInsetsControllerCompat,
    private val previousNavigationBarAppearance: Boolean,
) : DisposableEffectResult {
    override fun dispose() {
        // Status bar icons are set to the non-light style rather than restored, as no earlier
        // status-bar value is kept.
        controller.isAppearanceLightStatusBars = false
        controller.isAppearanceLightNavigationBars = previousNavigationBarAppearance
    }
}
