/*
 * Enumerates Bluetooth availability, from undetermined through refused, off or unsupported, to
 * READY.
 */
package com.telnovel.tesla.vehicleble

enum class BluetoothAvailability {
    NOT_DETERMINED,
    RESTRICTED,
    DENIED,
    POWERED_OFF,
    UNSUPPORTED,
    NOT_READY,
    READY
}
