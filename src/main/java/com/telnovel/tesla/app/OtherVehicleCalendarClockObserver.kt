/*
 * Forwards each content-change callback as a Unit signal into a producer channel.
 */
package com.telnovel.tesla.app

import android.database.ContentObserver
import kotlinx.coroutines.channels.ProducerScope

class OtherVehicleCalendarClockObserver internal constructor(
    private val producer: ProducerScope<Unit>,
) : ContentObserver(null) {
    override fun onChange(selfChange: Boolean) {
        // Does not suspend; a failed send is dropped.
        producer.trySend(Unit)
    }
}
