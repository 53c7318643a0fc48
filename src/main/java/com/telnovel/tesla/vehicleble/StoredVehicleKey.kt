/*
 * A persisted vehicle key record; pairing status starts UNPAIRED, and last pairing time and remote
 * address stay null until set.
 */
package com.telnovel.tesla.vehicleble

data class StoredVehicleKey(
    val vin: String,
    val keyAlias: String,
    val publicKeyFingerprint: String,
    val publicKeySec1Base64: String,
    val createdAtEpochMilliseconds: Long,
    val pairingStatus: StoredPairingStatus = StoredPairingStatus.UNPAIRED,
    val lastPairingAtEpochMilliseconds: Long? = null,
    val remoteAddress: String? = null
)
