package com.telnovel.tesla.app

import androidx.lifecycle.viewModelScope
import com.telnovel.tesla.data.ChargingHistoryRepository
import com.telnovel.tesla.data.ChargingReferenceTariffRepository
import com.telnovel.tesla.model.ChargingEvent
import com.telnovel.tesla.model.CurrentChargingStatus
import com.telnovel.tesla.model.SessionKey
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * Status is offered only while the stored target still matches this session and owner. Otherwise
 * the lambda yields null.
 */
private suspend fun MainViewModel.considerHomeChargingReferencePricing(
    pricing: HomeChargingReferencePricing,
    session: SessionKey,
    event: ChargingEvent,
    owner: HomeControlOwner,
) {
    val applied = pricing.applyIfCurrent(session, event.eventId) {
        homeChargingReferenceTarget
            ?.takeIf { target ->
                target.session == session &&
                    target.owner == owner &&
                    homeChargingReferenceOwner(session) == owner
            }
            ?.status
    }
    val target = homeChargingReferenceTarget
    // Target is read again after applying. Live charging refreshes only if it still carries this
    // session, owner and event.
    if (applied &&
        target != null &&
        target.session == session &&
        target.owner == owner &&
        target.status.session?.eventId == event.eventId &&
        homeChargingReferenceOwner(session) == owner
    ) {
        refreshLiveCharging(session)
    }
}

/**
 * Prices a home charging session at the regional reference tariff of its location, when the session
 * carries no price of its own.
 */
internal class HomeChargingReferencePricing(
    private val tariffs: ChargingReferenceTariffRepository,
    private val charging: ChargingHistoryRepository,
) {
    /**
     * Saves the tariff as the session's unit price while status() still shows this session without a
     * price, read before the lookup and again before saving. True when the price was saved.
     */
    suspend fun applyIfCurrent(session: SessionKey, eventId: String, status: () -> CurrentChargingStatus?): Boolean {
        fun unpriced(): ChargingEvent? = status()?.session?.takeIf {
            it.eventId.equals(eventId, ignoreCase = true) && it.electricityUnitPrice == null && it.totalCost == null
        }
        val location = unpriced()?.location ?: return false
        val price = tariffs.unitPrice(location) ?: return false
        if (unpriced() == null) return false
        charging.updateUnitPrice(session, eventId, price, "reference")
        return true
    }
}

/** The live charging status that reference pricing was started for. */
internal data class HomeChargingReferenceTarget(
    val session: SessionKey,
    val owner: HomeControlOwner,
    val status: CurrentChargingStatus,
)

/** The home control owner of session, while it is the signed-in Tesla session. */
private fun MainViewModel.homeChargingReferenceOwner(session: SessionKey): HomeControlOwner? {
    val account = accountRepository.state.value.accountSnapshotOrNull()?.account ?: return null
    if (account.toSessionKey(environmentName) != session) return null
    return HomeControlOwner.from(account, environmentName)
}

/** Starts reference pricing for an unpriced live session of the signed-in owner. */
internal fun MainViewModel.startHomeChargingReferencePricing(session: SessionKey, status: CurrentChargingStatus) {
    val event = status.session ?: return
    if (event.electricityUnitPrice != null || event.totalCost != null || event.location == null) return
    val owner = homeChargingReferenceOwner(session) ?: return
    val tariffs = dependencies.chargingReferenceTariffRepository ?: return
    val charging = dependencies.chargingHistoryRepository ?: return
    if (chargingReferencePricingJob?.isActive == true && homeChargingReferenceTarget?.status?.session?.eventId == event.eventId) return
    cancelHomeChargingReferencePricing()
    homeChargingReferenceTarget = HomeChargingReferenceTarget(session, owner, status)
    chargingReferencePricingJob = viewModelScope.launch {
        runCatching { considerHomeChargingReferencePricing(HomeChargingReferencePricing(tariffs, charging), session, event, owner) }
            .onFailure { if (it is CancellationException) throw it }
    }
}

internal fun MainViewModel.cancelHomeChargingReferencePricing() {
    chargingReferencePricingJob?.cancel()
    chargingReferencePricingJob = null
    homeChargingReferenceTarget = null
}
