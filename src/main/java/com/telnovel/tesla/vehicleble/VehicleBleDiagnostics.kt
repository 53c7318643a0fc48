/*
 * Sends each vehicle BLE diagnostic message to AppDiagnostics under one fixed tag.
 */
package com.telnovel.tesla.vehicleble

import com.telnovel.tesla.model.AppDiagnostics

fun logVehicleBleDiagnostic(message: String) {
    AppDiagnostics.i("MaodouBle", message)
}
