/*
 * Maps each Unit signal to a fresh reading of the system time zone and the 24-hour clock setting,
 * emitted downstream as a pair.
 */
package com.telnovel.tesla.app

import android.content.Context
import android.text.format.DateFormat
import kotlinx.coroutines.flow.FlowCollector
import java.time.ZoneId

class OtherVehicleDriveTimeFormatCollector<T>(
    private val collector: FlowCollector<Pair<ZoneId, Boolean>>,
    private val context: Context,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        collector.emit(ZoneId.systemDefault() to DateFormat.is24HourFormat(context))
    }
}
