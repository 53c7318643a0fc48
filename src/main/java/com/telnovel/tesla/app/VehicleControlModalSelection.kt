package com.telnovel.tesla.app

import com.telnovel.tesla.model.AccountSnapshot

/**
 * Sealed, so a `when` over selections must handle both cases.
 */
sealed interface VehicleControlModalSelection {
    data class Offer(
        val id: String,
        val identifier: String,
        val account: AccountSnapshot,
    ) : VehicleControlModalSelection
    data class Refreshing(val id: String) : VehicleControlModalSelection
}
