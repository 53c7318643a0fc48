/*
 * Exposes pairing, Bluetooth availability and link state as StateFlows. It runs pairing, key
 * removal, drive-state reads, commands and connections for each VIN as suspend calls, and close
 * comes from AutoCloseable.
 */
package com.telnovel.tesla.vehicleble

import com.telnovel.tesla.model.VehicleDriveSnapshot
import kotlinx.coroutines.flow.StateFlow

interface VehicleBleManager : AutoCloseable {
    val state: StateFlow<VehiclePairingState>
    val availability: StateFlow<BluetoothAvailability>
    val linkState: StateFlow<TeslaBleLinkState>

    fun refreshAvailability()
    fun storedKey(vin: String): StoredVehicleKey?
    fun selectedPairedVin(): String? = null
    fun selectPairedVin(vin: String?) = Unit
    fun recoveryStrategy(vin: String): TeslaBleRecoveryStrategy = TeslaBleRecoveryStrategy()
    /**
     * Checks isCurrent once and starts a connection only if it returns true, so a stale request
     * does nothing.
     */
    suspend fun startAuthorizationConnection(vin: String, isCurrent: () -> Boolean = { true }) {
        if (isCurrent()) startConnection(vin)
    }

    suspend fun startPairing(vin: String, isCurrent: () -> Boolean = { true })
    suspend fun confirmPairing(vin: String, isCurrent: () -> Boolean = { true })
    suspend fun removeLocalKey(vin: String, isCurrent: () -> Boolean = { true })
    suspend fun readDriveState(vin: String): VehicleDriveSnapshot
    suspend fun sendCommand(vin: String, command: TeslaVehicleCommand): TeslaVehicleCommandResponse
    suspend fun startConnection(vin: String)
    /**
     * The default ignores level: it cancels current work, then starts a fresh connection for the
     * VIN.
     */
    suspend fun recoverConnection(vin: String, level: VehicleBleRecoveryLevel) {
        cancel()
        startConnection(vin)
    }
    suspend fun cancel()
    fun setForeground(foreground: Boolean) = Unit
}
