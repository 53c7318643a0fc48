/*
 * Pairs a home charging action with the account snapshot it applies to.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.AccountSnapshot

internal data class HomeChargingRequest(
    val action: HomeChargingAction,
    val account: AccountSnapshot,
)
