/*
 * Runs actions after a delay, returning a cancellation handle, and reports current milliseconds.
 */
package com.telnovel.tesla.data.obd

interface ObdScheduler {
    fun schedule(delayMilliseconds: Long, action: () -> Unit): ObdCancellation
    fun nowMilliseconds(): Long
}
