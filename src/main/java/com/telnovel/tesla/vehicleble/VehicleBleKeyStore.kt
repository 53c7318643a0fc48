/*
 * Stores one key per VIN. It creates or reads the key, records pairing status and remote address,
 * removes it, exports its SEC1 public key and derives a shared secret from a peer key.
 */
package com.telnovel.tesla.vehicleble

import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException

internal interface VehicleBleKeyStore {
    fun ensureKeyForVin(vin: String): StoredVehicleKey
    fun keyForVin(vin: String): StoredVehicleKey?
    fun updatePairingStatus(
        vin: String,
        status: StoredPairingStatus,
        remoteAddress: String? = null,
    ): StoredVehicleKey
    @Throws(KeyStoreException::class, NoSuchAlgorithmException::class)
    fun remove(vin: String)

    fun publicKeySec1(vin: String): ByteArray?
    fun deriveSharedSecret(vin: String, peerPublicKeySec1: ByteArray): ByteArray

    /**
     * Without an override, no VIN is ever selected and selectPairedVin does nothing.
     */
    fun selectedPairedVin(): String? = null

    fun selectPairedVin(vin: String?) = Unit
}
