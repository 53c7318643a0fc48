/*
 * Unregisters the given power-save receiver from its context when the Compose effect is disposed.
 */
package com.telnovel.tesla.app

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult

internal class PowerSaveModeReceiverDisposable(
    private val context: Context,
    private val receiver: PowerSaveModeReceiver,
) : DisposableEffectResult {
    override fun dispose() {
        context.unregisterReceiver(receiver)
    }
}
