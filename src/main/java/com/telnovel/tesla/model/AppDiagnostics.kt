package com.telnovel.tesla.model

import android.util.Log

object AppDiagnostics {
    /**
     * Volatile so a sink installed on one thread is seen by all threads.
     */
    @Volatile
    var sink: AppDiagnosticSink? = null

    fun i(tag: String, message: String) = write(Log.INFO, tag, message)

    fun w(tag: String, message: String) = write(Log.WARN, tag, message)

    fun e(tag: String, message: String) = write(Log.ERROR, tag, message)

    // Falls back to logcat when no sink is installed; failures are swallowed.
    private fun write(level: Int, tag: String, message: String) {
        runCatching {
            // Only a null sink reaches logcat.
            sink?.write(level, tag, message) ?: Log.println(level, tag, message)
        }
    }
}
