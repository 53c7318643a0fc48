/*
 * Restores the saved requested orientation on dispose, skipping it when either value is null.
 */
package com.telnovel.tesla.app

import android.app.Activity

import androidx.compose.runtime.DisposableEffectResult

class OrientationRestorer(
    private val previous: Int?,
    private val activity: Activity?
) : DisposableEffectResult {
    override fun dispose() {
        previous?.let { activity?.requestedOrientation = it }
    }
}
