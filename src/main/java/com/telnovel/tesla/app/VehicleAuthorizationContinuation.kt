/*
 * Lists the states a vehicle authorization flow can continue into: waiting, pairing, cancelled, or
 * failed.
 */
package com.telnovel.tesla.app

internal enum class VehicleAuthorizationContinuation {
    WAITING_PERMISSION,
    WAITING_BLUETOOTH,
    OPEN_PAIRING,
    CANCEL_IDENTITY_CHANGED,
    DENIED,
    RESTRICTED,
    POWERED_OFF,
    UNSUPPORTED,
    TIMED_OUT
}
