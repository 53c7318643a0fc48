/*
 * Reports each emitted pairing state to the pairing analytics. This happens only while an attempt
 * exists, owns the pairing operation and analytics is present.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.vehicleble.VehiclePairingState

import kotlinx.coroutines.flow.FlowCollector

internal class VehiclePairingStateCollector(private val model: MainViewModel) : FlowCollector<VehiclePairingState> {
    override suspend fun emit(value: VehiclePairingState) {
        val attempt = model.vehiclePairingAttempt ?: return
        if (!model.ownsVehiclePairingOperation(attempt)) return
        val analytics = model.pairingAnalytics ?: return
        when (value) {
            is VehiclePairingState.Connected -> {
                // A connection to a VIN other than the attempt's does not finish analytics.
                if (value.vin == attempt.identity.vin) analytics.finish("success", "session_ready")
            }
            is VehiclePairingState.Failed -> analytics.finish("failed", "ble_connection", mapOf("error_code" to value.reasonCode))
            VehiclePairingState.WaitingForCardKey -> analytics.step("card_key")
            VehiclePairingState.WaitingForVehicleConfirmation -> analytics.step("vehicle_confirmation")
            VehiclePairingState.Confirming -> analytics.step("pairing_confirm")
            else -> Unit
        }
    }
}
