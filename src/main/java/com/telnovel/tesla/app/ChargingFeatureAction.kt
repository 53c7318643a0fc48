/*
 * Defines the closed set of charging-feature actions as a sealed interface, so a Kotlin `when`
 * over them can be exhaustive without an else branch. Variants without a payload are singleton
 * data objects. The rest are data classes whose optional fields default to null.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.ChargingPeriod

internal sealed interface ChargingFeatureAction {
    data class ShowHistory(val period: ChargingPeriod, val offset: Int) : ChargingFeatureAction

    data object ShowLiveCharging : ChargingFeatureAction

    data class ShowLocation(val locationName: String) : ChargingFeatureAction

    data object ShowMembership : ChargingFeatureAction

    data class Refresh(
        val target: ChargingRetryTarget,
        val sessionId: String? = null,
        val detailRoute: AppRoute? = null,
    ) : ChargingFeatureAction

    /**
     * Retry has exactly the same fields as Refresh, so only the variant type tells the two apart.
     */
    data class Retry(
        val target: ChargingRetryTarget,
        val sessionId: String? = null,
        val detailRoute: AppRoute? = null,
    ) : ChargingFeatureAction

    data class LoadMoreSamples(val sessionId: String, val afterSampleId: Long?) : ChargingFeatureAction

    data class ShowSession(
        val sessionId: String,
        val history: ChargingHistorySelection? = null,
        val homeAccount: ChargingDetailAccount? = null,
    ) : ChargingFeatureAction

    data class SavePricing(
        val sessionId: String,
        val electricityUnitPrice: Double?,
        val totalCost: Double?,
        val detailRoute: AppRoute? = null,
        val detailAccount: ChargingDetailAccount? = null,
    ) : ChargingFeatureAction
}
