/*
 * Implements ObdScheduler on an Android Handler and measures time with elapsedRealtime, a
 * monotonic clock that keeps counting during deep sleep.
 */
package com.telnovel.tesla.data.obd

import android.os.Handler
import android.os.SystemClock

class AndroidObdScheduler(private val handler: Handler) : ObdScheduler {
    override fun nowMilliseconds() = SystemClock.elapsedRealtime()

    override fun schedule(delayMilliseconds: Long, action: () -> Unit): ObdCancellation {
        // A single Runnable instance is kept so that removeCallbacks can find and remove this
        // exact pending post.
        val runnable = Runnable(action)
        handler.postDelayed(runnable, delayMilliseconds)
        return object : ObdCancellation {
            override fun cancel() = handler.removeCallbacks(runnable)
        }
    }
}
