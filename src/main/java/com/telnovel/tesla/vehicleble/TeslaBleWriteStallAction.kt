/*
 * Names three possible responses to a stalled BLE write: wait, suppress retry, or reconnect.
 */
package com.telnovel.tesla.vehicleble

enum class TeslaBleWriteStallAction {
    WAIT,
    SUPPRESS_RETRY,
    RECONNECT
}
