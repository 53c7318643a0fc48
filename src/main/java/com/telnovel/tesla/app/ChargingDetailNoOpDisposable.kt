/*
 * DisposableEffect result whose dispose does nothing, for effects needing no cleanup.
 */
package com.telnovel.tesla.app

import androidx.compose.runtime.DisposableEffectResult

internal class ChargingDetailNoOpDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}
