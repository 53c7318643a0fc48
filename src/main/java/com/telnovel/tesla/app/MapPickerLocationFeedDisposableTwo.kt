/*
 * Another Compose disposable result with an empty dispose that has no effect.
 */
package com.telnovel.tesla.app

import androidx.compose.runtime.DisposableEffectResult

private class MapPickerLocationFeedDisposableTwo : DisposableEffectResult {
    override fun dispose() {
    }
}
