package com.telnovel.tesla.app

import android.view.View
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.lifecycle.Lifecycle
import com.telnovel.tesla.model.ChargingEvent

// Builds the page content of the horizontal pager, choosing and wiring the home card for each index.
@Composable
private fun PagerScope.HomeCardPage(
    state: AppUiState,
    vehicleReady: Boolean,
    needsMembership: Boolean,
    cardWidth: Float,
    onNavigate: (AppRoute) -> Unit,
    onAccountAction: () -> Unit,
    view: View,
    onControlAction: (VehicleControlCommand) -> Unit,
    hasCharging: Boolean,
    chargingEvent: ChargingEvent?,
    chargingSheetOpen: MutableState<Boolean>,
    chargingPending: MutableState<Boolean>,
    chargingAvailable: Boolean,
    onChargingAction: (VehicleControlCommand) -> Unit,
    presentation: HomeVehicleSummaryPresentation,
    haptics: HapticFeedback,
    onSetLimit: (HomeChargingAction) -> Boolean,
    hasVehicle: Boolean,
    finderLinked: Boolean,
    pagerState: PagerState,
    selectedVinReady: Boolean,
    locationPending: Boolean,
    onFinderAction: (VehicleFinderAction) -> Unit,
    onFinderOpen: (VehicleFinderAction.Open) -> Unit,
    batteryVehicleReady: Boolean,
    tireShown: Boolean,
    onBatteryAction: () -> Unit,
    batteryDetailOpen: MutableState<Boolean>,
    batteryNotificationsOn: Boolean,
    lifecycle: Lifecycle,
    controlOwner: HomeControlOwner,
    batteryPromptState: MutableState<Boolean>,
    batteryRetryState: MutableState<Boolean>,
    batteryTimerState: MutableState<Boolean>,
    onPageBackgroundChange: (PageBackgroundPreference) -> Unit,
    finderReadyState: MutableState<Boolean>,
    cardIndex: Int,
) {
    // Indexing throws if cardIndex falls outside orderedHomeCardIds, so the pager's page count
    // must match that list's size.
    when (orderedHomeCardIds[cardIndex]) {
        HomeCardId.VEHICLE_CONTROL -> {
            // The lambda reads the captured state, so state is a remember key. Any new state value
            // rebuilds it, which keeps the switching and disconnecting checks current.
            val openVehicleControls = remember(needsMembership, onNavigate, state, vehicleReady) {
                {
                    // Branch order matters: the membership requirement wins over everything,
                    // including an account switch in progress or a missing vehicle.
                    when {
                        needsMembership -> onNavigate(AppRoute.Membership)
                        // While a VIN switch or disconnect is in flight, the tap is swallowed
                        // rather than routed to a screen for a vehicle that is about to change.
                        state.accountSwitchingVin != null || state.accountDisconnecting -> Unit
                        !vehicleReady -> onNavigate(AppRoute.VehicleManagement)
                        else -> onNavigate(AppRoute.VehicleControls)
                    }
                }
            }
            val openControlAction = remember(needsMembership, onNavigate, state, view, onControlAction) {
                newVehicleControlAction(
                    needsMembership = needsMembership,
                    onNavigate = onNavigate,
                    state = state,
                    view = view,
                    onControlAction = onControlAction,
                )
            }
            VehicleControlHomeCard(
                state = state,
                vehicleReady = vehicleReady,
                needsMembership = needsMembership,
                cardWidth = cardWidth,
                onVehicleAction = openVehicleControls,
                onAccountAction = onAccountAction,
                onControlAction = openControlAction,
            )
        }

        HomeCardId.LIVE_CHARGING -> {
            val issuerIdentity = state.account.teslaIssuer
            val subjectIdentity = state.account.teslaSubject
            val selectedVinIdentity = state.account.selectedVin
            val authorizationGeneration = state.account.authorizationGeneration
            // Keying on issuer, subject, selected VIN and authorization generation throws away
            // everything remembered inside whenever any of them changes. Callbacks built for one
            // account or vehicle are then never reused after a switch or reauthorization.
            key(
                issuerIdentity,
                subjectIdentity,
                selectedVinIdentity,
                authorizationGeneration,
            ) {
                val liveCharging = state.homeCards.liveCharging
                val speedUnit = state.settings.speedUnit
                val vehicleControlExecutionState = state.vehicleControlExecutionState
                val homeChargingActionPending = state.homeChargingActionPending
                val openChargingSheet = remember(
                    hasCharging,
                    onNavigate,
                    chargingEvent,
                    chargingSheetOpen,
                    chargingPending,
                ) {
                    newChargingSheetAction(hasCharging, onNavigate, chargingEvent, chargingSheetOpen, chargingPending)
                }
                val openChargingDetailAction = remember(
                    chargingAvailable,
                    state,
                    hasCharging,
                    onNavigate,
                    chargingEvent,
                    onChargingAction,
                    chargingSheetOpen,
                ) {
                    {
                        openChargingDetail(
                            chargingAvailable,
                            state,
                            hasCharging,
                            onNavigate,
                            chargingEvent,
                            onChargingAction,
                            chargingSheetOpen,
                        )
                    }
                }
                // The haptic fires before the request on every tap. The lambda returns whatever
                // Boolean onSetLimit returns.
                val setChargingLimit = remember(haptics, onSetLimit) {
                    { limit: Int ->
                        haptics.performHapticFeedback(HapticFeedbackType.ContextClick)
                        onSetLimit(HomeChargingAction.SetLimit(limit))
                    }
                }
                LiveChargingHomeCard(
                    liveCharging = liveCharging,
                    hasCharging = hasCharging,
                    speedUnit = speedUnit,
                    cardWidth = cardWidth,
                    openChargingSheet = openChargingSheet,
                    openChargingDetailAction = openChargingDetailAction,
                    presentation = presentation,
                    vehicleControlExecutionState = vehicleControlExecutionState,
                    homeChargingActionPending = homeChargingActionPending,
                    setChargingLimit = setChargingLimit,
                )
            }
        }

        HomeCardId.VEHICLE_FINDER -> {
            val finderCardState = state.homeCards.vehicleFinder
            // This is true for any executing vehicle command, not only finder ones.
            val finderExecuting = state.vehicleControlExecutionState is VehicleControlExecutionState.Executing
            val finderAccuracyLimit = finderLocationAccuracyLimit(state.appConfig)
            // Location is offered only when this card is the settled current page. Mid-swipe, or
            // while the pager composes it as an off-screen neighbour, it is withheld. Account
            // restoration, a vehicle and a ready VIN are also required.
            val runtimePageVisible = chargingAvailable &&
                state.accountRestored &&
                pagerState.currentPage == cardIndex &&
                !pagerState.isScrollInProgress &&
                hasVehicle &&
                selectedVinReady
            val activeFinderVin = state.account.selectedVin
            // A null or blank selected VIN keeps location unavailable even when the page is
            // visible.
            val finderLocationAvailable = runtimePageVisible && !activeFinderVin.isNullOrBlank()
            // The prompt is hidden while a location request is already pending, so it cannot be
            // shown twice.
            val finderLocationPromptVisible = finderReadyState.value && !locationPending
            val setPhoneTracking = remember(onFinderAction) {
                { enabled: Boolean -> onFinderAction(VehicleFinderAction.SetPhoneTracking(enabled)) }
            }
            val requestPhoneLocation = remember(onFinderAction) {
                { onFinderAction(VehicleFinderAction.RequestPhoneLocation) }
            }
            val openVehicleFinderAction = remember(needsMembership, onNavigate, hasVehicle) {
                {
                    when {
                        needsMembership -> onNavigate(AppRoute.Membership)
                        !hasVehicle -> onNavigate(AppRoute.VehicleManagement)
                        else -> onNavigate(AppRoute.VehicleFinder)
                    }
                }
            }
            // Unlike the open action, refresh needs both a linked finder and a vehicle. Missing
            // either sends the user to vehicle management.
            val refreshFinderLocation = remember(needsMembership, onNavigate, finderLinked, hasVehicle, onFinderAction) {
                {
                    when {
                        needsMembership -> onNavigate(AppRoute.Membership)
                        finderLinked && hasVehicle -> onFinderAction(VehicleFinderAction.RefreshLocation)
                        else -> onNavigate(AppRoute.VehicleManagement)
                    }
                }
            }
            // This gate checks only the finder link, not hasVehicle. Actions from the card reach
            // onFinderAction whenever membership and link are in place.
            val dispatchFinderAction = remember(needsMembership, onNavigate, finderLinked, onFinderAction) {
                { action: VehicleFinderAction ->
                    when {
                        needsMembership -> onNavigate(AppRoute.Membership)
                        !finderLinked -> onNavigate(AppRoute.VehicleManagement)
                        else -> onFinderAction(action)
                    }
                }
            }
            VehicleFinderHomeCard(
                vehicleFinder = finderCardState,
                hasVehicle = hasVehicle,
                needsMembership = needsMembership,
                finderLinked = finderLinked,
                finderExecuting = finderExecuting,
                cardWidth = cardWidth,
                accuracyLimit = finderAccuracyLimit,
                locationAvailable = finderLocationAvailable,
                locationPromptVisible = finderLocationPromptVisible,
                setPhoneTracking = setPhoneTracking,
                onFinderOpen = onFinderOpen,
                requestPhoneLocation = requestPhoneLocation,
                openVehicleFinder = openVehicleFinderAction,
                refreshFinderLocation = refreshFinderLocation,
                dispatchFinderAction = dispatchFinderAction,
            )
        }

        HomeCardId.BATTERY_HEALTH -> {
            val batteryStatus = state.homeCards.batteryStatus
            val batteryCardLoading = state.homeCards.batteryLoading
            val batteryCardHasError = state.homeCards.batteryError != null
            // The error check comes before opening the detail, so the detail sheet never opens
            // over a failed battery load. The tap runs onBatteryAction instead.
            val openBatteryDetailAction = remember(needsMembership, onNavigate, batteryVehicleReady, state, onBatteryAction, batteryDetailOpen) {
                {
                    when {
                        needsMembership -> onNavigate(AppRoute.Membership)
                        !batteryVehicleReady -> onNavigate(AppRoute.VehicleManagement)
                        state.homeCards.batteryError != null -> onBatteryAction()
                        else -> { batteryDetailOpen.value = true }
                    }
                }
            }
            // Every input that homeBatteryHealthAction reads is listed as a key, so the remembered
            // lambda never calls it with stale arguments.
            val openBatteryHealthAction = remember(
                chargingAvailable,
                batteryNotificationsOn,
                state,
                lifecycle,
                needsMembership,
                onNavigate,
                controlOwner,
                haptics,
                batteryPromptState,
                batteryRetryState,
                batteryTimerState,
            ) {
                {
                    homeBatteryHealthAction(
                        chargingAvailable = chargingAvailable,
                        batteryNotificationsOn = batteryNotificationsOn,
                        state = state,
                        lifecycle = lifecycle,
                        needsMembership = needsMembership,
                        onNavigate = onNavigate,
                        controlOwner = controlOwner,
                        haptics = haptics,
                        batteryPromptState = batteryPromptState,
                        batteryRetryState = batteryRetryState,
                        batteryTimerState = batteryTimerState,
                    )
                }
            }
            BatteryHealthHomeCard(
                status = batteryStatus,
                batteryVehicleReady = batteryVehicleReady,
                needsMembership = needsMembership,
                batteryLoading = batteryCardLoading,
                batteryHasError = batteryCardHasError,
                tireShown = tireShown,
                cardWidth = cardWidth,
                onOpenDetail = openBatteryDetailAction,
                onOpenHealth = openBatteryHealthAction,
            )
        }
        HomeCardId.TIRE_PRESSURE -> {
            val tireStatus = state.homeCards.tirePressureStatus
            // The tire card shares the battery card's loading and error flags rather than having
            // its own.
            val batteryCardLoading = state.homeCards.batteryLoading
            val batteryCardHasError = state.homeCards.batteryError != null
            val openTireDetailAction = remember(needsMembership, onNavigate, batteryVehicleReady, state, onBatteryAction) {
                {
                    tirePressureCardAction(
                        needsMembership = needsMembership,
                        onNavigate = onNavigate,
                        batteryVehicleReady = batteryVehicleReady,
                        state = state,
                        onBatteryAction = onBatteryAction,
                    )
                }
            }
            TirePressureHomeCard(
                status = tireStatus,
                batteryVehicleReady = batteryVehicleReady,
                needsMembership = needsMembership,
                batteryLoading = batteryCardLoading,
                batteryHasError = batteryCardHasError,
                tireShown = tireShown,
                cardWidth = cardWidth,
                onOpen = openTireDetailAction,
            )
        }

        // The preference callback is passed through unwrapped; no membership or vehicle gating
        // applies to this card.
        HomeCardId.PAGE_BACKGROUND -> PageBackgroundHomeCard(
            preference = state.settings.pageBackground,
            cardWidth = cardWidth,
            onChange = onPageBackgroundChange,
        )
    }
}
