/*
 * Turns the system battery-changed broadcast into a flow of whole-number percentages. Each
 * collection registers its own receiver, gets the sticky value right away, and unregisters when
 * collection ends. Equal readings in a row are dropped.
 */
package com.telnovel.tesla.data

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import androidx.core.content.ContextCompat
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged

/** The phone's battery level in percent from the sticky battery broadcast; null when it is unknown. */
internal class AndroidDashboardPhoneBatteryProvider(context: Context) : DashboardPhoneBatteryProvider {
    private val context = context.applicationContext

    override fun levels(): Flow<Int?> = callbackFlow {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                trySend(intent?.batteryPercent())
            }
        }
        val sticky = ContextCompat.registerReceiver(
            context,
            receiver,
            IntentFilter(Intent.ACTION_BATTERY_CHANGED),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        // Registration returns the sticky intent, so the current level is sent before any new
        // broadcast arrives. When nothing is sticky, null is sent.
        trySend(sticky?.batteryPercent())
        awaitClose { context.unregisterReceiver(receiver) }
    }.distinctUntilChanged()

    private fun Intent.batteryPercent(): Int? {
        val level = getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        // Integer division truncates, so level 57 on scale 200 gives 28. A missing extra (-1) or a
        // zero scale gives null instead of dividing.
        return if (level < 0 || scale <= 0) null else level * 100 / scale
    }
}
