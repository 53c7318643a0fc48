/*
 * Lists the stages a page's location lookup can be in.
 */
package com.telnovel.tesla.app

internal enum class AddressLocationState {
    NOT_REQUESTED,
    REQUESTING_PERMISSION,
    LOCATING,
    AVAILABLE,
    PERMISSION_DENIED,
    SERVICE_DISABLED,
    ERROR,
}
