package com.telnovel.tesla.app

import android.content.Context

import kotlinx.coroutines.flow.FlowCollector

internal class MappedBrandCollector(
    private val collector: FlowCollector<List<VehicleBrand>>,
    private val context: Context,
    private val repository: VehicleBrandRepository
) : FlowCollector<Int?> {
    // Refreshes brands only after the current policy was accepted; null results are dropped
    override suspend fun emit(value: Int?) {
        val brandList = when {
            value == null -> null
            // Consent is rechecked for every upstream value, so refresh never runs before
            // acceptance.
            !AndroidLegalConsentStore(context).hasAcceptedCurrentPolicy() -> null
            else -> repository.refresh()
        }
        // A skipped value emits nothing, and collectors keep their previous list.
        brandList?.let { collector.emit(it) }
    }
}
