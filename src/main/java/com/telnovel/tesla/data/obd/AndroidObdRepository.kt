/*
 * Adapts ObdSessionRepository to Android by building it from four parts: a Bluetooth transport and
 * a scheduler that share one main-looper Handler, a remembered-device store in SharedPreferences,
 * and a permission check. Every command is forwarded to the delegate on the main thread. state and
 * diagnosticReport are read directly on the caller's thread.
 */
package com.telnovel.tesla.data.obd

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONException

class AndroidObdRepository(
    context: Context, environment: String
) : ObdRepository {
    private val handler = Handler(Looper.getMainLooper())
    private val app = context.applicationContext
    /**
     * The file name includes the environment, so each environment keeps its own remembered
     * devices. Keys are brand strings and values are device identifiers.
     */
    private val preferences: SharedPreferences = app.getSharedPreferences(
        "obd.remembered.v1.$environment", Context.MODE_PRIVATE)
    private val delegate = ObdSessionRepository(
        AndroidObdTransport(app, handler),
        AndroidObdScheduler(handler),
        object : ObdRememberedDeviceStore {
            override fun deviceForBrand(brand: String) =
                preferences.getString(brand, null)

            override fun remember(brand: String, identifier: String) {
                preferences.edit().putString(brand, identifier).apply()
            }
        },
        { AndroidObdPermissions.granted(app) })
    override val state: StateFlow<ObdState> = delegate.state

    /**
     * Runs inline when already on the main thread and otherwise posts. A posted call returns
     * before the delegate acts, and an inline call can run ahead of calls still queued from other
     * threads.
     */
    private fun onMain(action: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) action()
        else handler.post(action)
    }

    override fun setContext(brand: String?, foreground: Boolean, legalAccepted: Boolean) {
        onMain { delegate.setContext(brand, foreground, legalAccepted) }
    }

    override fun restoreConnectionWhenActive() {
        onMain { delegate.restoreConnectionWhenActive() }
    }

    override fun startScan() = onMain { delegate.startScan() }

    override fun connectDevice(device: ObdDevice) {
        onMain { delegate.connectDevice(device) }
    }

    override fun stop() {
        onMain { delegate.stop() }
    }

    override fun leaveSettings() {
        onMain { delegate.leaveSettings() }
    }

    @Throws(JSONException::class)
    override fun diagnosticReport(): String = delegate.diagnosticReport()
}
