/*
 * Pairing states recorded for a stored vehicle key.
 */
package com.telnovel.tesla.vehicleble

enum class StoredPairingStatus {
    UNPAIRED,
    PAIRING,
    PAIRED,
    UNAUTHORIZED
}
