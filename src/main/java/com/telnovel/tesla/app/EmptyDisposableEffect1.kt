/*
 * Compose disposable-effect result whose dispose does nothing, for effects without cleanup.
 */
package com.telnovel.tesla.app

import androidx.compose.runtime.DisposableEffectResult

class EmptyDisposableEffect1 : DisposableEffectResult {
    override fun dispose() = Unit
}
