package com.telnovel.tesla.app

import kotlinx.coroutines.flow.FlowCollector

internal class HomeReconcileCollector(private val model: MainViewModel) : FlowCollector<Unit> {
    /**
     * The steps run in order on every signal, and an exception stops the remaining ones.
     */
    override suspend fun emit(value: Unit) {
        model.reconcileHomeRealtime()
        model.reconcileHomeChargingNotification()
        model.reconcileTripDeletionRefresh()
        model.reconcileTripPlaceNamesRefresh()
    }
}
