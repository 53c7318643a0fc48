/*
 * Suspends the caller until the vehicle control operation's catalog has settled, and then returns
 * nothing.
 */
package com.telnovel.tesla.app

import kotlinx.coroutines.CoroutineScope

internal class SettleVehicleControlCatalog(
    private val operation: MainViewModel.VehicleControlOperation,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        operation.catalogSettled.await()
    }
}
