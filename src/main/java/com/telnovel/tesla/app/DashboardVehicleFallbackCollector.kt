package com.telnovel.tesla.app

import kotlinx.coroutines.flow.FlowCollector

internal class DashboardVehicleFallbackCollector(private val model: MainViewModel) : FlowCollector<Long?> {
    override suspend fun emit(value: Long?) {
        // The emitted ID is ignored; each emission only triggers a fallback refresh.
        model.updateDashboardVehicleNavigationFallback()
    }
}
