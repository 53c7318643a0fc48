/*
 * Disposable effect result whose dispose does nothing, for effects needing no cleanup.
 */
package com.telnovel.tesla.app

import androidx.compose.runtime.DisposableEffectResult

private class NoOpDisposableEffect : DisposableEffectResult {
    override fun dispose() = Unit
}
