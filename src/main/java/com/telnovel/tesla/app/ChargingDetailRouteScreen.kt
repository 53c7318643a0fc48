/*
 * Routes charging screens to their feature UIs. CurrentChargingRouteScreen picks a session id from
 * the route or from live charging state. When access is available and an id is known, it shows
 * ChargingDetailRouteScreen with its own route as the presentation route; otherwise it shows the
 * live charging screen. Both screens turn user events into ChargingFeatureAction values passed to
 * onAction. Detail actions carry the presentation route so that loaded results can be matched back
 * to the screen that asked for them.
 */
package com.telnovel.tesla.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable

/**
 * The presentation route defaults to the detail route itself, and every check on it uses reference
 * identity (===, !==), not equality.
 */
@Composable
internal fun ChargingDetailRouteScreen(
    route: AppRoute.ChargingSessionDetail,
    uiState: AppUiState,
    onNavigate: (AppRoute) -> Unit,
    onBack: () -> Unit,
    onAction: (ChargingFeatureAction) -> Unit,
    presentationRoute: AppRoute = route,
) {
    // The account fields are effect keys, so a change of issuer, subject, selected VIN or
    // authorization generation starts the refresh again.
    LaunchedEffect(route.sessionId, presentationRoute, uiState.account.teslaIssuer, uiState.account.teslaSubject, uiState.account.selectedVin, uiState.account.authorizationGeneration) {
        // Only refresh here when the detail is shown under another route; otherwise the detail route loads itself.
        if (presentationRoute !== route) onAction(ChargingFeatureAction.Refresh(ChargingRetryTarget.DETAIL, route.sessionId, presentationRoute))
    }
    // Loaded detail data is only shown if it belongs to this route, session and the current account.
    val matchesCurrent = uiState.dataCenter.chargingDetailRoute === presentationRoute &&
        uiState.dataCenter.chargingDetailId.equals(route.sessionId, ignoreCase = true) &&
        uiState.dataCenter.chargingDetailAccount?.matches(uiState.account) == true &&
        uiState.account.hasDataCenterAuthorization(charging = true) &&
        !uiState.accountDisconnecting &&
        uiState.accountSwitchingVin == null
    // The account is null unless the data matches, so a price save sent from this screen passes no
    // account for data that is stale or belongs to another account.
    val account = uiState.dataCenter.chargingDetailAccount?.takeIf { matchesCurrent }
    // When the data does not match, the phase is LOADING and the detail, error and summary are
    // null. The price save state and error are not filtered this way. A VIN mismatch is flagged
    // only when the route names a VIN, and the comparison ignores case: "abc1" against a selected
    // "ABC1" is not a mismatch.
    ChargingDetailFeatureScreen(
        state = ChargingDetailUiState(
            sessionId = route.sessionId,
            phase = if (matchesCurrent) uiState.dataCenter.chargingDetailPhase else ChargingContentPhase.LOADING,
            detail = uiState.dataCenter.chargingDetail.takeIf { matchesCurrent },
            errorMessage = uiState.dataCenter.chargingDetailErrorMessage.takeIf { matchesCurrent },
            priceEditorInitiallyVisible = route.presentPriceEditor,
            priceSaveState = uiState.dataCenter.pricingSaveState,
            priceSaveError = uiState.dataCenter.pricingSaveError,
            requestedVinMismatch = route.requestedVin != null &&
                !route.requestedVin.equals(uiState.account.selectedVin, ignoreCase = true),
            initialSummary = uiState.dataCenter.chargingDetailSummary.takeIf { matchesCurrent },
        ),
        adapter = ChargingFeatureAdapter(
            onNavigate = onNavigate,
            onRetry = { target, id -> onAction(ChargingFeatureAction.Retry(target, id, presentationRoute)) },
            onRefresh = { target, id -> onAction(ChargingFeatureAction.Refresh(target, id, presentationRoute)) },
            onLoadMoreSamples = { sessionId, after -> onAction(ChargingFeatureAction.LoadMoreSamples(sessionId, after)) },
            onSavePricing = { sessionId, price, country ->
                onAction(ChargingFeatureAction.SavePricing(sessionId, price, country, presentationRoute, account))
            },
        ),
        onBack = onBack,
        backgroundPreference = uiState.settings.pageBackground,
        pricingAccount = account,
        presentationRoute = presentationRoute,
    )
}

/**
 * Shows the detail view for the current charging session when one is known and access allows it;
 * otherwise shows the live charging card.
 */
@Composable
internal fun CurrentChargingRouteScreen(
    route: AppRoute,
    uiState: AppUiState,
    onNavigate: (AppRoute) -> Unit,
    onBack: () -> Unit,
    onAction: (ChargingFeatureAction) -> Unit,
) {
    // For any route other than ChargingStatus this is null, so the requested session, VIN and
    // price editor flag all fall back to defaults.
    val status = route as? AppRoute.ChargingStatus
    val liveCharging = uiState.homeCards.liveCharging
    val accessState = currentChargingAccessState(uiState.account, uiState.membership)
    // Keyed by route and selected VIN, so switching vehicle drops the pinned id, while a
    // configuration change keeps it.
    val routeSessionId = rememberSaveable(route, uiState.account.selectedVin) {
        mutableStateOf(status?.sessionId ?: liveCharging.status?.session?.eventId)
    }
    // Until the effect below pins an id, the current live session id is used directly.
    val currentSessionId = routeSessionId.value ?: liveCharging.status?.session?.eventId
    // Pin the first known live session so the screen keeps showing it.
    LaunchedEffect(currentSessionId) {
        if (routeSessionId.value == null) routeSessionId.value = currentSessionId
    }

    if (accessState == CurrentChargingAccessState.AVAILABLE && currentSessionId != null) {
        // A new detail route is built on each composition and the outer route is passed as the
        // presentation route. The two therefore never share identity, so the detail screen always
        // starts its own refresh and matches data against the outer route.
        ChargingDetailRouteScreen(
            route = AppRoute.ChargingSessionDetail(
                sessionId = currentSessionId,
                requestedVin = status?.requestedVin,
                presentPriceEditor = status?.presentPriceEditor == true,
            ),
            uiState = uiState,
            onNavigate = onNavigate,
            onBack = onBack,
            onAction = onAction,
            presentationRoute = route,
        )
        // Returning here keeps the live screen from being drawn as well.
        return
    }

    // The live screen keeps the price editor hidden at first, and its price saves pass null where
    // the detail screen passes a country.
    CurrentChargingScreen(
        state = liveCharging.copy(
            requestedSessionId = status?.sessionId,
            priceEditorInitiallyVisible = false,
            priceSaveState = uiState.dataCenter.pricingSaveState,
            priceSaveError = uiState.dataCenter.pricingSaveError,
        ),
        accessState = accessState,
        speedUnit = uiState.settings.speedUnit,
        onBack = onBack,
        onRefresh = { onAction(ChargingFeatureAction.Refresh(ChargingRetryTarget.LIVE_STATUS)) },
        onRetry = { onAction(ChargingFeatureAction.Retry(ChargingRetryTarget.LIVE_STATUS)) },
        onSaveUnitPrice = { sessionId, price ->
            onAction(ChargingFeatureAction.SavePricing(sessionId, price, null))
        },
        onOpenLocation = { locationName -> onAction(ChargingFeatureAction.ShowLocation(locationName)) },
        onOpenDetails = { sessionId -> onNavigate(AppRoute.ChargingSessionDetail(sessionId)) },
        onOpenAuthorization = { onNavigate(AppRoute.VehicleManagement) },
        onOpenMembership = { onNavigate(AppRoute.Membership) },
    )
}
