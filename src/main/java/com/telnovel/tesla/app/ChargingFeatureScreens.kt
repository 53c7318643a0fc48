package com.telnovel.tesla.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import com.telnovel.tesla.model.AccountSnapshot
import com.telnovel.tesla.model.ChargingPeriod
import com.telnovel.tesla.model.MembershipState
import java.time.format.DateTimeFormatter

/**
 * Builds the history screen state, exposing loaded results only when they match this account and
 * route.
 */
fun DataCenterUiState.chargingHistoryUiState(
    account: AccountSnapshot,
    route: AppRoute? = null,
    membership: MembershipState = MembershipState.UNKNOWN
): ChargingHistoryUiState {
    val requestForRoute = route as? AppRoute.ChargingHistoryRequest
    // Loaded data is reused only when it belongs to the same account and route.
    val hasDataForRoute = hasDataCenterAuthorization(account, true) &&
        chargingHistoryAccount?.matches(account) == true &&
        chargingHistoryRoute == route
    // Without data for this route, period and offset come from the request and offset is capped at
    // 0 (an offset of 2 becomes 0). A null route keeps the current values, and a route that is not
    // a history request falls back to DAY and 0.
    return ChargingHistoryUiState(
        period = if (hasDataForRoute || route == null) chargingPeriod
        else requestForRoute?.period ?: ChargingPeriod.DAY,
        offset = if (hasDataForRoute || route == null) chargingOffset
        else requestForRoute?.offset?.coerceAtMost(0) ?: 0,
        requiresAuthorization = hasDataCenterAuthorization(account, true).not(),
        phase = if (hasDataForRoute) chargingPhase
        else if (hasDataCenterAuthorization(account, true)) ChargingContentPhase.LOADING
        else ChargingContentPhase.IDLE,
        summary = if (hasDataForRoute) chargingSummary else null,
        sessions = if (hasDataForRoute) chargingSessions.orEmpty() else emptyList(),
        currentSession = if (hasDataForRoute) chargingCurrentSession else null,
        errorMessage = if (hasDataForRoute) chargingErrorMessage else null,
        isSwitchingScope = hasDataForRoute && chargingRefreshing,
        scopedAccount = if (hasDataForRoute) chargingHistoryAccount else null,
        loadedRoute = if (hasDataForRoute) route else null,
        membership = membership
    )
}

@Composable
fun LiveChargingFeatureScreen(
    state: LiveChargingUiState,
    adapter: ChargingFeatureAdapter,
    onBack: () -> Unit
) {
    val status = state.status
    val session = status?.session
    // Keyed on the session's event id and the initial flag, so a new session or flag resets
    // visibility. The editor never starts open without a session.
    val priceEditorState = rememberSaveable(session?.eventId, state.priceEditorInitiallyVisible) {
        mutableStateOf(state.priceEditorInitiallyVisible && session != null)
    }
    ChargingPageScaffold(
        "当前充电",
        onBack
    ) {
        liveChargingContent(
            state = state,
            adapter = adapter,
            session = session,
            priceEditorState = priceEditorState
        )
    }
    if (priceEditorState.value && session != null) {
        ChargingPriceEditor(
            session,
            state.priceSaveState,
            state.priceSaveError,
            { priceEditorState.value = false },
            { pricePerKwh, totalCost ->
                adapter.updateSessionPrice(session, pricePerKwh, totalCost)
            }
        )
    }
}

private val DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
