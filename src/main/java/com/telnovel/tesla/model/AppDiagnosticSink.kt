/*
 * Pluggable target for AppDiagnostics, which passes android.util.Log level constants as the level.
 */
package com.telnovel.tesla.model

interface AppDiagnosticSink {
    /**
     * AppDiagnostics swallows any exception thrown here.
     */
    fun write(level: Int, tag: String, message: String)
}
