/*
 * Copies the system power-save state into a Compose state whenever the receiver gets a broadcast.
 */
package com.telnovel.tesla.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.PowerManager
import androidx.compose.runtime.MutableState

internal class PowerSaveModeReceiver(
    private val powerManager: PowerManager,
    private val enabled: MutableState<Boolean>,
) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Reads the current mode from PowerManager rather than from the intent.
        enabled.value = powerManager.isPowerSaveMode
    }
}
