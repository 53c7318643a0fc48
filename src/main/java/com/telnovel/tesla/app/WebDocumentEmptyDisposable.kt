/*
 * A disposable effect result whose dispose does nothing, for effects that hold no resources.
 */
package com.telnovel.tesla.app

import androidx.compose.runtime.DisposableEffectResult

private class WebDocumentEmptyDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}
