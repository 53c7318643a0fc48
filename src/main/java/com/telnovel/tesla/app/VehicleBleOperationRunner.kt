/*
 * Runs a BLE block and swallows any failure other than cancellation, recording it in pairing
 * analytics and diagnostics. The stored vehicle key is refreshed afterwards in every case.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.AppDiagnostics
import java.util.concurrent.CancellationException

internal suspend fun MainViewModel.runVehicleBleOperation(block: suspend () -> Unit) {
    try {
        block()
    } catch (error: CancellationException) {
        throw error
    } catch (error: Throwable) {
        pairingAnalytics?.finish(
            result = "failed",
            step = "ble_operation",
            extra = mapOf("error_code" to "ble_operation_failed"),
        )
        // Only the error's class name is logged.
        AppDiagnostics.i("MaodouBle", "pairing_ui_operation_failed error=${error.javaClass.simpleName}")
    } finally {
        // This also runs on cancellation and after a handled failure.
        refreshStoredVehicleKey()
    }
}
