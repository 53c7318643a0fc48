/*
 * Returned where a lookup effect has nothing to cancel; dispose does nothing.
 */
package com.telnovel.tesla.app

import androidx.compose.runtime.DisposableEffectResult

class NoOpLookupDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}
