/*
 * Immutable state for an account view: the session, its vehicles, an optional error message, and
 * flags for refresh, loading, restore, vehicle switching and disconnecting.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.AccountVehicleSnapshot
import com.telnovel.tesla.model.SessionSnapshot

internal data class AccountContent(
    val session: SessionSnapshot,
    val vehicles: List<AccountVehicleSnapshot>,
    val errorMessage: String?,
    val refreshAvailable: Boolean,
    val loading: Boolean,
    val restored: Boolean,
    val switchingVin: String?,
    val disconnecting: Boolean
)
