/*
 * Compose effect cleanup that, when disposed, calls the State's current callback with its name and
 * a null rect.
 */
package com.telnovel.tesla.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

internal class HomeGestureExclusionDisposable(
    private val name: String,
    private val currentReport: State<(String, androidx.compose.ui.geometry.Rect?) -> Unit>,
) : DisposableEffectResult {
    override fun dispose() {
        currentReport.value(name, null)
    }
}
