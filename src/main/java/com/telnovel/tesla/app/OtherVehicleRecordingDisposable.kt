/*
 * Closes the held recorder when the Compose effect is disposed; a null recorder does nothing.
 */
package com.telnovel.tesla.app

import androidx.compose.runtime.DisposableEffectResult

class OtherVehicleRecordingDisposable(
    private val recorder: AutoCloseable?,
) : DisposableEffectResult {
    override fun dispose() {
        recorder?.close()
    }
}
