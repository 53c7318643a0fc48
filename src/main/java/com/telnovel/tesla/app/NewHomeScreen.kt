package com.telnovel.tesla.app

import android.content.res.Configuration
import androidx.compose.foundation.interaction.DragInteraction
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.currentStateAsState
import com.telnovel.tesla.model.MembershipState
import com.telnovel.tesla.ui.theme.MaodouColors

private const val KilometersToMiles = 0.6213711922
internal val HomeWhite = Color(0xFFF3F3F3)
private val HomeMuted = MaodouColors.secondaryText
private val HomeCyan = Color(0xFF2EB7F3)
private val HomeCell = Color.White.copy(alpha = 0.1f)
internal val HomeBorder = Color.White.copy(alpha = 0.25f)
private val HomeCritical = Color(0xFFFF4A4A)
private val HomeVehicleEntryHeight = 40.dp
private val HomeTopControlInset = 16.dp
val HomeLandscapeControlsTopSpacing = 4.dp
/**
 * Pager pages follow this order, so a card's page index is its position here.
 */
val orderedHomeCardIds: List<HomeCardId> = HomeCardId.entries.sortedBy { it.priority }

@Composable
fun rememberHomeCardPagerState(
    state: AppUiState
): PagerState {
    val vehicleControlIndex = orderedHomeCardIds.indexOf(HomeCardId.VEHICLE_CONTROL)
    val pagerState = rememberPagerState(
        initialPage = vehicleControlIndex,
        pageCount = { orderedHomeCardIds.size }
    )
    // Saveable, so a rotation or activity recreation does not re-arm the jump.
    val initialFocusHandled = rememberSaveable { mutableStateOf(false) }
    val lifecycleOwner = androidx.lifecycle.compose.LocalLifecycleOwner.current
    val lifecycle = lifecycleOwner.lifecycle
    val lifecycleState by lifecycle.currentStateAsState()
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_PAUSE) {
                // Leaving via pause counts as handled, so coming back never triggers a late jump.
                initialFocusHandled.value = true
            }
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }
    // Once the user interacts with the carousel, the initial focus jump is skipped.
    LaunchedEffect(pagerState) {
        pagerState.interactionSource.interactions.collect { interaction ->
            when (interaction) {
                is DragInteraction.Start, is PressInteraction.Press -> initialFocusHandled.value = true
            }
        }
    }
    val environment = homeBatteryCapacityOwner(
        account = state.account,
        currentEnvironment = ApiServerSelection.environmentName(LocalContext.current)
    )
    // Tire focus is only offered when the battery card's owner matches this server environment and
    // no switch, disconnect or expired membership is in play.
    val viewingCurrentHomeAccount = environment != null &&
        environment == state.homeCards.batteryAccount?.owner &&
        state.accountSwitchingVin == null &&
        !state.accountDisconnecting &&
        state.membership.state != MembershipState.EXPIRED
    val initialTirePressureFocus = initialHomeTirePressureFocus(
        tirePressureStatus = state.homeCards.tirePressureStatus,
        batteryStatusVin = state.homeCards.batteryStatus?.vin,
        selectedVin = state.account.selectedVin,
        viewingCurrentHomeAccount = viewingCurrentHomeAccount
    )
    val defaultPageSettled = state.selectedDestination == AppDestination.HOME &&
        state.routeStack.isEmpty() &&
        state.themeData.vehicleBrandName == null
    val isPortrait = LocalConfiguration.current.orientation != Configuration.ORIENTATION_LANDSCAPE
    val chargingId = state.homeCards.chargingNotification?.id
    LaunchedEffect(
        defaultPageSettled,
        lifecycleState,
        isPortrait,
        initialTirePressureFocus,
        chargingId
    ) {
        // The jump happens at most once. Any earlier interaction, pause or failed check below ends
        // it for good.
        if (initialFocusHandled.value) return@LaunchedEffect
        if (chargingId != null ||
            !defaultPageSettled ||
            pagerState.isScrollInProgress ||
            pagerState.currentPage != vehicleControlIndex
        ) {
            // A pending charging notice, another screen, a running scroll or a page other than
            // vehicle control means the user is already elsewhere, so the chance is spent rather
            // than deferred.
            initialFocusHandled.value = true
            return@LaunchedEffect
        }
        // These returns leave the flag unset, so the effect reruns once focus data arrives, the
        // device turns portrait or the screen resumes.
        val targetCard = initialTirePressureFocus ?: return@LaunchedEffect
        if (!isPortrait || !lifecycleState.isAtLeast(Lifecycle.State.RESUMED)) return@LaunchedEffect
        initialFocusHandled.value = true
        // Any other focus value still uses up the chance without scrolling.
        if (targetCard == HomeCardId.TIRE_PRESSURE) {
            pagerState.scrollToPage(orderedHomeCardIds.indexOf(targetCard))
        }
    }
    return pagerState
}
