/*
 * Sends one final observation to the optional acceptance hook when a Compose DisposableEffect is
 * disposed, with both flags false and a zero rectangle.
 */
package com.telnovel.tesla.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.geometry.Rect

import com.telnovel.tesla.model.DashboardTheme
import com.telnovel.tesla.model.ThemeDataSnapshot

internal class ThemePreviewDisposable(
    private val acceptance: DashboardCollectionAcceptance?,
    private val theme: DashboardTheme,
    private val snapshot: ThemeDataSnapshot,
) : DisposableEffectResult {
    override fun dispose() {
        // Nothing is sent when acceptance or its onPreview callback is null.
        acceptance?.onPreview?.invoke(
            DashboardCollectionPreviewObservation(
                theme,
                snapshot,
                false,
                false,
                Rect.Zero,
            ),
        )
    }
}
