/*
 * Adapts a collector of CarOwnerGroupRemoteConfiguration so it accepts AppConfigSnapshot values,
 * converting each one with carOwnerGroupConfiguration before passing it on.
 */
package com.telnovel.tesla.app

import kotlinx.coroutines.flow.FlowCollector

internal class CarOwnerGroupConfigMapCollector(
    private val collector: FlowCollector<CarOwnerGroupRemoteConfiguration>,
) : FlowCollector<AppConfigSnapshot> {
    override suspend fun emit(value: AppConfigSnapshot) {
        collector.emit(carOwnerGroupConfiguration(value))
    }
}
