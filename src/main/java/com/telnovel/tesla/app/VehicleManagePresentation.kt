/*
 * Groups the display state of a vehicle management screen into one immutable value: account
 * section titles, flags and capabilities, the vehicle button's state, Bluetooth availability and
 * navigation enablement.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.vehicleble.BluetoothAvailability

/**
 * Only the last three properties have defaults, and navigationEnabled is computed from oauthBusy,
 * so passing oauthBusy true without an explicit navigationEnabled yields false.
 */
internal data class VehicleManagePresentation(
    val oauthBusy: Boolean,
    val navigationActionTitle: String,
    val accountTitle: String,
    val accountButtonTitle: String?,
    val showAccountDisconnect: Boolean,
    val accountEnabled: Boolean,
    val accountCapabilities: List<CapabilityPresentation>,
    val showRefreshAccount: Boolean,
    val showAccountUnavailable: Boolean,
    val vehicleAuthorized: Boolean,
    val vehicleButtonTitle: String,
    val vehicleButtonEnabled: Boolean,
    val vehicleLoading: Boolean,
    val bluetoothAvailability: BluetoothAvailability,
    val navigationEnabled: Boolean = !oauthBusy,
    val accountSecondaryTitle: String = "删除授权",
    val accountSecondaryLoading: Boolean = false
)
