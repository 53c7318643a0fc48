/*
 * Extension functions on MainViewModel that load live charging status and charging session details
 * from the charging history repository. Both functions get the current charging account, write a
 * loading state at once, then fetch on viewModelScope. Before writing a result they check that the
 * same account is still current, and for details also the same route and session, so a result
 * arriving after sign-out, an account switch or navigation is dropped. Cancellation is rethrown.
 * Other exceptions become error messages, while content already shown stays visible, marked stale
 * or left in CONTENT.
 */
package com.telnovel.tesla.app

import androidx.lifecycle.viewModelScope
import com.telnovel.tesla.model.SessionKey
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** The charging account of the signed-in Tesla session, while it may read charging data. */
internal fun MainViewModel.chargingAccount(): ChargingDetailAccount? {
    // The result is null unless the repository holds a ready account snapshot.
    val snapshot = accountRepository.state.value.accountSnapshotOrNull()?.account ?: return null
    // Accounts without charging authorization for data reads get no charging account.
    if (!snapshot.hasDataCenterAuthorization(charging = true)) return null
    // The session key depends on the environment name, and no session means no account.
    val session = snapshot.toSessionKey(environmentName) ?: return null
    return ChargingDetailAccount(session, snapshot.teslaIssuer, snapshot.authorizationGeneration)
}

/** Reads the live charging status of session; the result lands only while that session is still signed in. */
internal fun MainViewModel.refreshLiveCharging(session: SessionKey) {
    val repository = dependencies.chargingHistoryRepository ?: return
    // A refresh for a session that is no longer the signed-in one is ignored.
    val account = chargingAccount()?.takeIf { it.session == session } ?: return
    // While a status is already shown the phase stays CONTENT, so a refresh does not blank the
    // card; otherwise it becomes LOADING.
    homeCardsState.update {
        it.copy(
            liveChargingAccount = account,
            liveCharging = it.liveCharging.copy(
                phase = if (it.liveCharging.phase == ChargingContentPhase.CONTENT) ChargingContentPhase.CONTENT else ChargingContentPhase.LOADING,
                errorMessage = null,
            ),
        )
    }
    viewModelScope.launch {
        // Cancellation is rethrown so a cancelled scope stops here instead of being recorded as a
        // failure.
        val result = try {
            Result.success(repository.current(session))
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            Result.failure(error)
        }
        // The result is dropped if the signed-in account changed or if the card now belongs to
        // another account.
        if (chargingAccount() != account || homeCardsState.value.liveChargingAccount != account) return@launch
        // Reference pricing starts only after a successful read, before the status is stored.
        result.getOrNull()?.let { startHomeChargingReferencePricing(session, it) }
        // On failure a status already shown stays in CONTENT but is marked stale; with nothing
        // shown the phase becomes ERROR.
        homeCardsState.update { state ->
            state.copy(
                liveCharging = result.fold(
                    { status -> state.liveCharging.copy(phase = ChargingContentPhase.CONTENT, status = status, stale = false, lastSuccessfulAt = Instant.now(), errorMessage = null) },
                    { error ->
                        state.liveCharging.copy(
                            phase = if (state.liveCharging.status != null) ChargingContentPhase.CONTENT else ChargingContentPhase.ERROR,
                            stale = state.liveCharging.status != null,
                            errorMessage = error.safeTeslaReason("charging_current_network_failure"),
                        )
                    },
                ),
            )
        }
    }
}

/** The detail on screen is still the one this refresh was started for, under the same account. */
internal fun MainViewModel.ownsChargingDetail(refresh: ChargingDetailRefresh): Boolean {
    val state = dataCenterState.value
    // The route must be the same instance, compared with ===, and the session id is compared
    // without regard to case.
    return state.chargingDetailRoute === refresh.route &&
        state.chargingDetailId.equals(refresh.sessionId, ignoreCase = true) &&
        state.chargingDetailAccount == refresh.account &&
        chargingAccount() == refresh.account
}

/**
 * Loads a charging session's detail with all its sample pages for route. A detail already shown
 * for the same route and session is kept on screen while forceRemote reloads it, and is not read
 * again without forceRemote.
 */
internal fun MainViewModel.loadChargingDetail(sessionId: String, route: AppRoute, forceRemote: Boolean = false) {
    val repository = dependencies.chargingHistoryRepository ?: return
    val account = chargingAccount() ?: return
    val current = dataCenterState.value
    // The detail counts as shown only when it is on screen in CONTENT for this same route
    // instance, account and session.
    val shown = current.chargingDetailRoute === route && current.chargingDetailAccount == account &&
        current.chargingDetailId.equals(sessionId, ignoreCase = true) && current.chargingDetailPhase == ChargingContentPhase.CONTENT
    if (shown && !forceRemote) return
    // The refresh records the route, the current stack, the account and the session, plus the
    // verified summary from the home card.
    val refresh = ChargingDetailRefresh(route, routeStack.value, account, sessionId, homeCardsState.value.verifiedHomeChargingEvent(account, sessionId))
    // State is claimed before the fetch. A shown detail keeps its detail and summary during a
    // forced reload, while a new one starts empty in LOADING.
    dataCenterState.update {
        it.copy(
            chargingDetailRoute = route,
            chargingDetailId = sessionId,
            chargingDetailAccount = account,
            chargingDetailSummary = if (shown) it.chargingDetailSummary else homeCardsState.value.verifiedHomeChargingEvent(account, sessionId),
            chargingDetail = if (shown) it.chargingDetail else null,
            chargingDetailPhase = if (shown) ChargingContentPhase.CONTENT else ChargingContentPhase.LOADING,
            chargingDetailErrorMessage = null,
        )
    }
    viewModelScope.launch {
        try {
            var detail = refresh.receive(repository.session(account.session, sessionId))
            // Pages are fetched one after another using the cursor on the refresh, and the loop
            // stops when there are no more pages or the detail is no longer owned.
            while (detail.hasMore && ownsChargingDetail(refresh)) {
                detail = refresh.receive(repository.sessionPage(account.session, sessionId, refresh.cursor))
            }
            // The complete detail is written only if this refresh still owns the detail.
            if (ownsChargingDetail(refresh)) {
                dataCenterState.update { it.copy(chargingDetail = detail, chargingDetailPhase = ChargingContentPhase.CONTENT) }
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // On failure a detail that was already shown stays in CONTENT with the message;
            // otherwise the phase becomes ERROR.
            if (ownsChargingDetail(refresh)) {
                dataCenterState.update {
                    it.copy(
                        chargingDetailPhase = if (shown) ChargingContentPhase.CONTENT else ChargingContentPhase.ERROR,
                        chargingDetailErrorMessage = error.safeTeslaReason("charging_detail_network_failure"),
                    )
                }
            }
        }
    }
}
