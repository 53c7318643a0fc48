/*
 * When the observed flag becomes false, retires the current vehicle pairing attempt, if any, with
 * reason page_exit.
 */
package com.telnovel.tesla.app

import kotlinx.coroutines.flow.FlowCollector

internal class PageExitPairingCollector(private val model: MainViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) return
        model.vehiclePairingAttempt?.let {
            // The attempt's identity is passed as expected.
            model.retireVehiclePairing(
                expected = it.identity,
                reason = "page_exit"
            )
        }
    }
}
