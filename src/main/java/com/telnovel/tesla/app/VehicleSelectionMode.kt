/*
 * Names the four contexts in which a vehicle gets selected.
 */
package com.telnovel.tesla.app

enum class VehicleSelectionMode {
    REQUIRED_BINDING,
    SWITCH_CURRENT,
    RESTORE_CURRENT,
    NAVIGATION_RECEIVER,
}
