/*
 * Runs four home reconcile steps in a fixed order whenever the foreground state, the selected
 * destination or the brand selection changes.
 */
package com.telnovel.tesla.app

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine

internal class HomeReconcileCollector(private val model: MainViewModel) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        model.reconcileHomeRealtime()
        model.reconcileHomeChargingNotification()
        model.reconcileTripDeletionRefresh()
        model.reconcileTripPlaceNamesRefresh()
    }
}

/** Foreground, tab and brand changes each run the home reconcile steps again. */
internal suspend fun MainViewModel.collectHomeReconcile() {
    // combine waits until all three flows have emitted once. Its lambda discards the values, so
    // each emission is a plain signal.
    combine(applicationForeground, selectedDestination, VehicleBrandRuntime.repository(getApplication()).selection) { _, _, _ -> }
        .collect(HomeReconcileCollector(this))
}
