/*
 * Holds a navigation destination waiting to be sent to one vehicle, with its account and request
 * id.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.AccountSnapshot
import com.telnovel.tesla.model.AddressPlace

internal data class PendingNavigationSend(
    val requestId: String,
    val vin: String,
    val destination: AddressPlace,
    val vehicleName: String,
    val account: AccountSnapshot,
    val explicitRecipient: Boolean
)
