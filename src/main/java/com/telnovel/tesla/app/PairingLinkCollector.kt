/*
 * Turns each pair of pairing state and BLE link state into the Bluetooth connection reported to
 * the live theme repository. A VIN counts as ready only when pairing is Connected and the link
 * reports that same VIN with availability and phase both READY; otherwise the link's own VIN may
 * be reported as connecting.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.vehicleble.BluetoothAvailability
import com.telnovel.tesla.vehicleble.TeslaBleLinkPhase
import com.telnovel.tesla.vehicleble.TeslaBleLinkState
import com.telnovel.tesla.vehicleble.VehiclePairingState
import kotlinx.coroutines.flow.FlowCollector

internal class PairingLinkCollector(
    private val model: MainViewModel,
) : FlowCollector<Pair<VehiclePairingState, TeslaBleLinkState>> {
    override suspend fun emit(
        value: Pair<VehiclePairingState, TeslaBleLinkState>,
    ) {
        val (pairing, link) = value
        // Runs on every emission and before the VIN checks, whether or not anything becomes ready.
        model.refreshStoredVehicleKey()
        val readyVin = pairing.let { state ->
            (state as? VehiclePairingState.Connected)
                ?.vin
                ?.takeIf {
                    // Example: pairing Connected to VIN A while the link is READY for VIN B gives
                    // a null ready VIN.
                    link.availability == BluetoothAvailability.READY &&
                        link.phase == TeslaBleLinkPhase.READY &&
                        link.vin == it
                }
        }
        // VIN the link is still working towards while it is not ready yet.
        val connectingVin = link.vin?.takeIf {
            // A link READY phase can still land here when pairing is not Connected or names
            // another VIN; a DISCONNECTED phase counts only while pairing is Connecting.
            readyVin == null &&
                link.availability == BluetoothAvailability.READY &&
                link.phase in setOf(
                    TeslaBleLinkPhase.SCANNING,
                    TeslaBleLinkPhase.CONNECTING,
                    TeslaBleLinkPhase.DISCOVERING_GATT,
                    TeslaBleLinkPhase.READY,
                    TeslaBleLinkPhase.DISCONNECTED,
                ) &&
                (
                    link.phase != TeslaBleLinkPhase.DISCONNECTED ||
                        pairing == VehiclePairingState.Connecting
                    )
        }
        // Nothing is updated when the repository is null; both VINs are null whenever Bluetooth
        // availability is not READY.
        model.liveThemeDataRepository?.updateBluetoothConnection(
            vin = readyVin,
            connectingVin = connectingVin,
        )
    }
}
