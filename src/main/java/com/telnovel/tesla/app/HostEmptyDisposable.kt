/*
 * Disposable effect result whose dispose does nothing, for effects without cleanup.
 */
package com.telnovel.tesla.app

import androidx.compose.runtime.DisposableEffectResult

class HostEmptyDisposable : DisposableEffectResult {
    override fun dispose() {
    }
}
