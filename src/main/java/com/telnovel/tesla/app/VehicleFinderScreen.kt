package com.telnovel.tesla.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.telnovel.tesla.auth.TeslaCapabilityDecision
import com.telnovel.tesla.auth.TeslaCapabilityGuard
import com.telnovel.tesla.auth.TeslaCapabilityRequirement
import com.telnovel.tesla.ui.theme.MaodouColors

private val FinderSecondary = MaodouColors.mapOverlaySecondaryText
private val FinderFaint = MaodouColors.sectionHeaderText

@Composable
fun VehicleFinderFeatureScreen(
    appState: AppUiState,
    finderState: VehicleFinderUiState,
    authorizationRequestId: String,
    onBack: () -> Unit,
    onAction: (VehicleFinderAction) -> Unit,
    onLocationPermissionResult: (Boolean) -> Unit
) {
    val context = appState.toCapabilityContext()
    val requirement = TeslaCapabilityRequirement(
        featureId = "vehicle_finder",
        requiredScopes = setOf("vehicle_device_data", "vehicle_location"),
        requiresSelectedVehicle = true,
        requiresValidSessionEpoch = true
    )
    val decision = TeslaCapabilityGuard().evaluate(context, requirement, authorizationRequestId)
    val lifecycleOwner = LocalLifecycleOwner.current
    // Effects and the permission callback call the latest onAction without being restarted when it
    // changes.
    val latestPhoneLocationAction = rememberUpdatedState(onAction)
    // Seeded from the current lifecycle state, so the first composition does not wait for a
    // lifecycle event. It is rebuilt when the owner changes.
    val feedbackResumed = remember(lifecycleOwner) {
        mutableStateOf(lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
    }
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, _ ->
            feedbackResumed.value = lifecycleOwner
                .lifecycle
                .currentState
                .isAtLeast(Lifecycle.State.RESUMED)
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }
    val searchResumed = feedbackResumed.value

    val viewActive = decision is TeslaCapabilityDecision.Granted &&
        !appState.accountDisconnecting &&
        appState.accountSwitchingVin == null
    val permissionRequest = rememberFeaturePhoneLocationRequest(
        active = searchResumed,
        availability = finderState.phoneLocationAvailability,
        onPermissionChange = onLocationPermissionResult,
        onLocationPermissionGranted = {
            latestPhoneLocationAction.value(VehicleFinderAction.RequestPhoneLocation)
        }
    )
    // A change of searchResumed disposes the old effect first, so every transition sends Stop
    // before any new Start. Leaving composition also sends Stop.
    DisposableEffect(searchResumed) {
        if (searchResumed) {
            latestPhoneLocationAction.value(VehicleFinderAction.StartPhoneLocationUpdates)
        }
        onDispose {
            latestPhoneLocationAction.value(VehicleFinderAction.StopPhoneLocationUpdates)
        }
    }
    LaunchedEffect(
        searchResumed,
        viewActive,
        appState.account.selectedVin,
        appState.account.authorizationGeneration
    ) {
        // Reloads when resume state, access, selected VIN or authorization generation changes, and
        // only while resumed with access granted.
        if (feedbackResumed.value && viewActive) {
            latestPhoneLocationAction.value(VehicleFinderAction.LoadLocation)
        }
    }
    val locationPresentation = rememberFinderPhoneLocationPresentation(
        active = searchResumed,
        availability = finderState.phoneLocationAvailability,
        phoneRawFix = finderState.phoneLocation,
        phoneFix = finderState.phoneLocationQuality,
        requiredAccuracyMeters = finderLocationAccuracyLimit(appState.appConfig)
    )
    val phoneFix = locationPresentation.displayFix
    // Without access, all vehicle data is dropped. Phone location availability is kept so the
    // location notice still reflects it.
    val liveFinderState = if (viewActive) {
        finderState
    } else {
        VehicleFinderUiState(phoneLocationAvailability = finderState.phoneLocationAvailability)
    }
    val direction = finderPhoneDirection(
        phoneCoordinate = phoneFix,
        vehicleCoordinate = liveFinderState.mapReferenceCoordinate ?: liveFinderState.coordinate
    )
    val guidedFinderState = liveFinderState.copy(
        phoneBearingDegrees = direction?.first,
        phoneDistanceMeters = direction?.second,
        phoneLocation = phoneFix
    )
    val sensorHeading = rememberFinderTrueHeading(searchResumed, phoneFix)
    val displayHeading = if (!searchResumed || phoneFix == null) {
        null
    } else {
        val vehicle = liveFinderState.coordinate?.takeIf { it.isValid }
        if (vehicle == null || sensorHeading == null) {
            null
        } else {
            guidedFinderState
                .bearingDegrees
                ?.takeIf { it.isFinite() }
                ?.let { bearing ->
                    finderRelativeDirection(
                        bearingDegrees = bearing,
                        headingDegrees = sensorHeading,
                        headOnToleranceDegrees = 0.0
                    )
                }
        }
    }

    // Alignment resets when resume state or the vehicle coordinate changes, so a new target can
    // trigger feedback again.
    var headOnAligned by remember(searchResumed, liveFinderState.coordinate) {
        mutableStateOf(false)
    }
    val hapticFeedback = LocalHapticFeedback.current
    LaunchedEffect(displayHeading) {
        if (displayHeading == null) {
            headOnAligned = false
            return@LaunchedEffect
        }
        // The previous alignment is passed in, so the result can depend on whether the phone was
        // already aligned.
        val nowAligned = finderDirectionAligned(headOnAligned, displayHeading)
        // Vibrates only on the change to aligned, not on each heading update while it stays
        // aligned.
        if (nowAligned && !headOnAligned) {
            hapticFeedback.performHapticFeedback(HapticFeedbackType.ContextClick)
        }
        headOnAligned = nowAligned
    }
    val selectedVehicle =
        appState.accountVehicles.firstOrNull { it.vin.equals(appState.account.selectedVin, true) }
    val vehicleTitle = selectedVehicle?.displayName?.takeIf(String::isNotBlank) ?: "车辆位置"
    val mapKey = appState.appConfig.string("baidu_map_android_ak")

    VehicleFinderContent(
        state = guidedFinderState,
        vehicleTitle = vehicleTitle,
        mapKey = mapKey,
        decision = decision,
        executionState = appState.vehicleControlExecutionState,
        onBack = onBack,
        onAction = { action ->
            when (action) {
                // The grant callback above reports RequestPhoneLocation to the outer onAction, not
                // this lambda, so a granted permission does not start another request.
                VehicleFinderAction.RequestPhoneLocation -> permissionRequest()
                else -> onAction(action)
            }
        },
        phoneHeadingDegrees = sensorHeading,
        locationNotice = locationPresentation.locationNotice
    )
}
