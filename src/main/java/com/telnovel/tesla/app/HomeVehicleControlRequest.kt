/*
 * Pairs a vehicle identifier string with the account snapshot it goes with.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.AccountSnapshot

internal data class HomeVehicleControlRequest(
  val identifier: String,
  val account: AccountSnapshot,
)
