/*
 * A dispose result that does nothing, for effects that have nothing to release.
 */
package com.telnovel.tesla.app

import androidx.compose.runtime.DisposableEffectResult

internal class PowerSaveModeNoOpDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}
