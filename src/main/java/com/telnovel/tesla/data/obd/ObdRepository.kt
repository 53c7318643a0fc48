/*
 * Exposes OBD connection state as a StateFlow, alongside commands for scanning, connecting,
 * stopping and diagnostic reporting.
 */
package com.telnovel.tesla.data.obd

import kotlinx.coroutines.flow.StateFlow
import org.json.JSONException

interface ObdRepository {
    val state: StateFlow<ObdState>
    fun setContext(brand: String?, foreground: Boolean, legalAccepted: Boolean)
    fun startScan()
    fun connectDevice(device: ObdDevice)
    fun leaveSettings()
    fun restoreConnectionWhenActive()
    fun stop()
    /**
     * Building the report can throw JSONException, which callers must handle.
     */
    @Throws(JSONException::class)
    fun diagnosticReport(): String
}
