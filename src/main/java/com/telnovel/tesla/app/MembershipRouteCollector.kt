/*
 * Cancels a pending membership purchase preparation and its job when a route stack arrives whose
 * navigation the preparation does not own.
 */
package com.telnovel.tesla.app

import kotlinx.coroutines.flow.FlowCollector

internal class MembershipRouteCollector(private val model: MainViewModel) : FlowCollector<List<AppRoute>> {
    override suspend fun emit(value: List<AppRoute>) {
        // With no request there is nothing to cancel.
        if (model.membershipPurchasePreparation.request == null) return
        if (model.membershipPurchasePreparation.ownsNavigation(value)) return
        model.membershipPurchasePreparation.cancel()
        model.membershipPurchasePreparationJob?.cancel()
    }
}
