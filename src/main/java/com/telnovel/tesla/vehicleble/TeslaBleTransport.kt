/*
 * Defines the BLE link to a vehicle: link state and received frames are exposed as flows, connect
 * takes a VIN with an optional preferred address, and payloads go out through write; the optional
 * hooks default to doing nothing.
 */
package com.telnovel.tesla.vehicleble

import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

interface TeslaBleTransport {
    val state: StateFlow<TeslaBleLinkState>
    val incomingFrames: SharedFlow<ByteArray>
    fun refreshAvailability()
    fun updateRecoveryStrategy(strategy: TeslaBleRecoveryStrategy) = Unit
    suspend fun connect(
        vin: String,
        preferredRemoteAddress: String? = null,
        automaticReconnect: Boolean = true
    )
    suspend fun write(payload: ByteArray)
    /**
     * Defaults to a plain write, so implementations without special drive handling send drive
     * requests like any other payload.
     */
    suspend fun writeDriveRequest(payload: ByteArray) = write(payload)
    fun markDriveResponseReceived(request: ByteArray) = Unit
    fun setForeground(foreground: Boolean) = Unit
    fun enableAutomaticReconnect(vin: String, connectionAttemptId: Int) = Unit
    fun clearReceiveBuffer() = Unit
    suspend fun disconnect()
}
