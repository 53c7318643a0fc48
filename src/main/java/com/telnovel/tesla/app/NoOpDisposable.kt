/*
 * Returned where an effect has nothing to clean up; dispose does nothing.
 */
package com.telnovel.tesla.app

import androidx.compose.runtime.DisposableEffectResult

class NoOpDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}
