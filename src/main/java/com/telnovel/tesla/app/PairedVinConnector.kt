/*
 * Keeps the BLE link pointed at the paired VIN. It returns early only when the manager is already
 * Connected and READY for that VIN. Otherwise it cancels the current link and starts a new one.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.vehicleble.TeslaBleLinkPhase
import com.telnovel.tesla.vehicleble.VehiclePairingState
import java.util.concurrent.CancellationException

internal class PairedVinConnector(private val model: MainViewModel) {
    suspend operator fun invoke(pairedVin: String?) {
        if (
            pairedVin != null &&
            model.vehicleBleManager.state.value == VehiclePairingState.Connected(pairedVin) &&
            model.vehicleBleManager.linkState.value.phase == TeslaBleLinkPhase.READY &&
            model.vehicleBleManager.linkState.value.vin == pairedVin
        ) return
        // cancel also runs when pairedVin is null, so a null VIN just tears the link down.
        model.vehicleBleManager.cancel()
        if (pairedVin != null) {
            try {
                model.vehicleBleManager.startConnection(pairedVin)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Connection failures are ignored here; only cancellation propagates.
            }
        }
    }
}
