/*
 * Six entry states, stored by name, so renaming one drops saved values.
 */
package com.telnovel.tesla.app

enum class HomeVehicleEntryState {
    AUTHORIZATION_REQUIRED,
    ACCOUNT_AUTHORIZATION_UPDATE,
    UNBOUND,
    BLUETOOTH_OFF,
    BLUETOOTH_UNAUTHORIZED,
    READY_TO_DRIVE,
}
