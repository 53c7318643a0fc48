/*
 * Saves a manually entered charging price for one session, then reports the outcome in the
 * data-center state. With neither a unit price nor a total cost, nothing is written, but the save
 * is still marked SAVED. State updates and refreshes run only while the session key is still the
 * active vehicle's, so a result for a vehicle switched away from is dropped.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.data.ChargingHistoryRepository
import com.telnovel.tesla.model.SessionKey

import java.util.concurrent.CancellationException

internal suspend fun MainViewModel.saveChargingPrice(
    action: ChargingFeatureAction.SavePricing,
    repository: ChargingHistoryRepository,
    sessionKey: SessionKey,
    detail: ChargingDetailRefresh?
) {
    try {
        val priceYuanPerKwh = action.electricityUnitPrice
        val totalCostYuan = action.totalCost
        // A unit price wins when both are given, and the total cost is then ignored.
        if (priceYuanPerKwh != null) {
            repository.updateUnitPrice(
                sessionKey = sessionKey,
                sessionId = action.sessionId,
                unitPrice = priceYuanPerKwh,
                source = "manual"
            )
        } else if (totalCostYuan != null) {
            repository.updateTotalCost(
                sessionKey = sessionKey,
                sessionId = action.sessionId,
                totalCost = totalCostYuan,
                source = "manual"
            )
        }
        if (activeVehicleSessionKey == sessionKey) {
            dataCenterState.value = dataCenterState.value.copy(
                pricingSaveState = ChargingPriceSaveState.SAVED,
                pricingSaveError = null
            )
            refreshLiveCharging(sessionKey)
            refreshDataCenterCharging(forceBackfill = true)
            // The detail is reloaded from remote only if that refresh is still owned.
            detail?.takeIf { ownsChargingDetail(it) }?.let { refresh ->
                loadChargingDetail(action.sessionId, refresh.route, forceRemote = true)
            }
        }
    } catch (cancelled: CancellationException) {
        // Rethrown so that coroutine cancellation is not shown as a failed save.
        throw cancelled
    } catch (error: Throwable) {
        if (activeVehicleSessionKey == sessionKey) {
            dataCenterState.value = dataCenterState.value.copy(
                pricingSaveState = ChargingPriceSaveState.ERROR,
                pricingSaveError = error.safeTeslaReason(
                    fallback = "charging_price_update_failed"
                )
            )
        }
    }
}
