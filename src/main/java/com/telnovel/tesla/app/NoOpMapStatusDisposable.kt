/*
 * Returned where a map status effect has nothing to undo; dispose does nothing.
 */
package com.telnovel.tesla.app

import androidx.compose.runtime.DisposableEffectResult

class NoOpMapStatusDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}
