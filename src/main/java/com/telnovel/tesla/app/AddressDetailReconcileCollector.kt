/*
 * Each emitted signal makes the view model reconcile the address detail's phone location.
 */
package com.telnovel.tesla.app

import kotlinx.coroutines.flow.FlowCollector

private class AddressDetailReconcileCollector(
    private val model: MainViewModel,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        model.reconcileAddressDetailPhoneLocation()
    }
}
