/*
 * Builds key-whitelisting requests and authenticated command payloads per VIN and decodes the
 * vehicle's replies. Sessions are set up over a transport per VIN and command, and can be
 * invalidated singly or all at once.
 */
package com.telnovel.tesla.vehicleble

internal interface TeslaVehicleProtocol {
    val isAvailable: Boolean

    fun buildAddPublicKeyToWhitelist(vin: String, publicKeySec1: ByteArray): ByteArray
    fun decodePairingResponse(payload: ByteArray): TeslaPairingResponse
    suspend fun ensureSession(vin: String, command: TeslaVehicleCommand, transport: TeslaBleTransport)

    suspend fun buildAuthenticatedCommand(vin: String, command: TeslaVehicleCommand): ByteArray
    fun decodeCommandResponse(payload: ByteArray): TeslaVehicleCommandResponse
    fun invalidateSessions(vin: String)
    fun invalidateSession(vin: String, command: TeslaVehicleCommand)
    fun clearPendingRequests(vin: String, command: TeslaVehicleCommand) = Unit
}
