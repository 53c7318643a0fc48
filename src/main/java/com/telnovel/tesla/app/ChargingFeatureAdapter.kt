/*
 * Translates each charging feature action into either a navigation route through onNavigate or a
 * call to one of the injected callbacks, so screens only emit actions and the owner decides what
 * happens. Every callback except onNavigate defaults to a no-op, so retry, refresh, sample paging
 * and pricing actions do nothing unless the caller supplies handlers.
 */
package com.telnovel.tesla.app

internal class ChargingFeatureAdapter(
    private val onNavigate: (AppRoute) -> Unit,
    private val onRetry: (ChargingRetryTarget, String?) -> Unit = { _, _ -> },
    private val onRefresh: (ChargingRetryTarget, String?) -> Unit = { _, _ -> },
    private val onLoadMoreSamples: (String, Long?) -> Unit = { _, _ -> },
    private val onSavePricing: (String, Double?, Double?) -> Unit = { _, _, _ -> },
    private val onOpenHistorySession: ((ChargingFeatureAction.ShowSession) -> Unit)? = null,
) {
    fun dispatch(action: ChargingFeatureAction) {
        when (action) {
            is ChargingFeatureAction.ShowHistory -> {
                onNavigate(AppRoute.ChargingHistory(action.period, action.offset))
            }

            ChargingFeatureAction.ShowMembership -> {
                onNavigate(AppRoute.Membership)
            }

            ChargingFeatureAction.ShowLiveCharging -> {
                onNavigate(AppRoute.LiveCharging)
            }

            is ChargingFeatureAction.ShowSession -> {
                // The nullable function property is copied to a local so that the null check below
                // smart-casts and the value can be invoked.
                val openHistorySession = onOpenHistorySession
                // A session that carries history opens through the history handler only when one
                // was supplied; otherwise it falls back to the detail route, which uses only the
                // session id.
                if (action.history != null && openHistorySession != null) {
                    openHistorySession(action)
                } else {
                    onNavigate(AppRoute.ChargingSessionDetail(action.sessionId))
                }
            }

            is ChargingFeatureAction.Retry -> {
                onRetry(action.target, action.sessionId)
            }

            is ChargingFeatureAction.Refresh -> {
                onRefresh(action.target, action.sessionId)
            }

            is ChargingFeatureAction.LoadMoreSamples -> {
                onLoadMoreSamples(action.sessionId, action.afterSampleId)
            }

            is ChargingFeatureAction.SavePricing -> {
                onSavePricing(action.sessionId, action.electricityUnitPrice, action.totalCost)
            }

            is ChargingFeatureAction.ShowLocation -> {
                // The location is routed by its name alone, with null as the first AddressDetail
                // argument.
                onNavigate(AppRoute.AddressDetail(null, action.locationName))
            }
        }
    }
}
