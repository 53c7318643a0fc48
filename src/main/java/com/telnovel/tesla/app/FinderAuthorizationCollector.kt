/*
 * On each authorization flag, true refreshes home cards for any active session and then finder
 * navigation, while false cancels reference pricing and clears the offer; both paths then resume
 * control and reconcile the notification.
 */
package com.telnovel.tesla.app

import kotlinx.coroutines.flow.FlowCollector

private class FinderAuthorizationCollector(
    private val model: MainViewModel,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) {
            model.activeVehicleSessionKey?.let { model.refreshHomeCards(it) }
            model.refreshFinderNavigationAfterAuthorization()
        } else {
            model.cancelHomeChargingReferencePricing()
            model.clearFinderNavigationOffer()
        }
        model.resumeVerifiedFinderControl()
        model.reconcileHomeChargingNotification()
    }
}
