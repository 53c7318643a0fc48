/*
 * Forwards each received broadcast, whatever the intent, as a Unit signal into a producer channel.
 */
package com.telnovel.tesla.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.channels.ProducerScope

class OtherVehicleCalendarReceiver internal constructor(
    private val producer: ProducerScope<Unit>,
) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Does not suspend, so onReceive returns at once; a failed send is dropped.
        producer.trySend(Unit)
    }
}
