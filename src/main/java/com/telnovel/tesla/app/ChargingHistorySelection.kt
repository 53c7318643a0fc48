/*
 * Immutable value pairing an account and an optional route with a period and an integer offset.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.ChargingPeriod

internal data class ChargingHistorySelection(
    val account: ChargingDetailAccount,
    val route: AppRoute?,
    val period: ChargingPeriod,
    val offset: Int
)
