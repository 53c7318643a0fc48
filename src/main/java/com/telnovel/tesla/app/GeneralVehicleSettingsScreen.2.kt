package com.telnovel.tesla.app

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.telnovel.tesla.ui.parity.IosSettingsSection
import com.telnovel.tesla.model.PageBackgroundPreference
import com.telnovel.tesla.model.VehicleSettingsState
import kotlinx.coroutines.delay

// General vehicle settings page: tracks in-flight saves, shows a delayed saving overlay and a
// short failure toast, and lays out the page background, the scrollable content and the overlays.
@Composable
fun GeneralSettingsFeatureScreen(
    state: GeneralSettingsFeatureUiState,
    pageBackground: PageBackgroundPreference,
    onAction: (GeneralSettingsFeatureAction) -> Unit,
    modifier: Modifier = Modifier
) {
    val lifecycleOwner = LocalLifecycleOwner.current
    // The collector below runs for a long time, so it reads the newest onAction through this state
    // instead of restarting whenever the caller passes a new lambda.
    val onActionState = rememberUpdatedState(onAction)
    val vehicleSettings =
        (state.vehicleSettings as? VehicleSettingsState.Ready)
    // Error and Loading states count as not saving, so entering Error also hides the saving
    // overlay.
    val savingVehicleSettings =
        vehicleSettings?.savingFields?.isNotEmpty() == true

    // Keyed by the selected VIN, so switching vehicles drops the previous vehicle's in-flight flag
    // and failure notice. Being saveable, both survive recreation, while the two overlay flags
    // below are rebuilt by the effects.
    var vehicleSaveWasInFlight by rememberSaveable(state.selectedVin) { mutableStateOf(false) }
    var rollbackReasonCode by rememberSaveable(state.selectedVin) { mutableStateOf<String?>(null) }
    var showSavingOverlay by remember { mutableStateOf(false) }
    var showSaveFailureToast by remember { mutableStateOf(false) }

    LaunchedEffect(
        lifecycleOwner,
        state.notificationOwner,
        state.vehicleAuthorizationAvailable,
        state.selectedVin
    ) {
        // Collection runs only while the screen is resumed: it is cancelled on pause and started
        // again on resume. The whole effect restarts when the owner, notification owner,
        // authorization flag or VIN changes.
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            collectOnAction(onActionState)
        }
    }

    // The overlay only appears when a save is still running after a short delay.
    LaunchedEffect(savingVehicleSettings) {
        // A change in saving state restarts this effect and cancels a pending delay. A save that
        // finishes within 300 ms therefore never shows the overlay, and the overlay hides as soon
        // as saving stops.
        showSavingOverlay = false
        if (savingVehicleSettings) {
            // Records that a save started, so that a later Error is reported as a failed save
            // rather than a plain load error. Any notice from an earlier failure is also cleared.
            vehicleSaveWasInFlight = true
            rollbackReasonCode = null
            delay(300)
            showSavingOverlay = true
        }
    }

    // An error after an in-flight save is reported as a failed save; otherwise the flags are reset
    // once the settings reload or settle.
    LaunchedEffect(state.vehicleSettings) {
        val vehicleSettingsError = state.vehicleSettings as? VehicleSettingsState.Error
        // An Error with no save in flight shows only the error card, with no toast or notice.
        if (vehicleSettingsError != null && vehicleSaveWasInFlight) {
            rollbackReasonCode = vehicleSettingsError.reasonCode
            // The flag is cleared before the delay, so the same failure is reported only once.
            vehicleSaveWasInFlight = false
            showSaveFailureToast = true
            delay(1500)
            showSaveFailureToast = false
        } else if (state.vehicleSettings is VehicleSettingsState.Loading) {
            vehicleSaveWasInFlight = false
            rollbackReasonCode = null
        } else if (state.vehicleSettings is VehicleSettingsState.Ready &&
            !savingVehicleSettings
        ) {
            vehicleSaveWasInFlight = false
            rollbackReasonCode = null
        }
    }

    Box(
        modifier = modifier.fillMaxSize()
    ) {
        // Drawn first so it sits behind the content and the overlays.
        SelectedPageBackground(
            preference = pageBackground,
            modifier = Modifier.fillMaxSize(),
            0f
        )
        Box(
            modifier = Modifier.fillMaxSize()
        ) {
            val pageScrollState = rememberScrollState()
            MaodouScrollEdgeLayout(
                modifier = Modifier.fillMaxSize(),
                scrollState = pageScrollState,
                topBar = {
                    VehicleSubPageTopBar(
                        title = stringResource(R.string.vehicle_general_card_title),
                        leadingContentDescription = stringResource(R.string.vehicle_donglis_back_to_vehicle),
                        onLeadingClick = {
                            onAction(
                                GeneralSettingsFeatureAction.Navigate(
                                    FeatureRoute.Root
                                )
                            )
                        }
                    )
                }
            ) { topPadding ->
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(top = topPadding)
                        .verticalScroll(pageScrollState)
                        .padding(
                            horizontal = dimensionResource(R.dimen.feature_item_margin_horizontal),
                            vertical = dimensionResource(R.dimen.feature_item_margin_vertical)
                        ),
                    verticalArrangement = Arrangement.spacedBy(
                        dimensionResource(R.dimen.feature_card_gap)
                    )
                ) {
                    // The notice stays until the next save starts, the settings reload, or they
                    // settle in Ready.
                    rollbackReasonCode?.let { reasonCode ->
                        VehicleSettingsPersistentNotice(
                            notice = VehicleHomeNotice(
                                severity = VehicleHomeNoticeSeverity.Error,
                                message = if (reasonCode == "vehicle_unavailable") {
                                    stringResource(R.string.vehicle_settings_save_failed_unavailable)
                                } else {
                                    stringResource(R.string.vehicle_settings_save_failed)
                                },
                                actionMessage = null
                            ),
                            onPrimaryAction = null
                        )
                    }
                    when (val vehicleSettingsState = state.vehicleSettings) {
                        is VehicleSettingsState.Error -> {
                            IosSettingsSection(
                                title = stringResource(R.string.feature_general_vehicle_settings_title)
                            ) {
                                VehicleSettingsErrorText(
                                    text = stringResource(R.string.vehicle_general_unavailable)
                                )
                            }
                        }

                        is VehicleSettingsState.Loading -> {
                            IosSettingsSection(
                                title = stringResource(R.string.feature_general_vehicle_settings_title)
                            ) {
                                VehicleSettingsLoadingContent(
                                    label = stringResource(R.string.vehicle_general_loading_settings)
                                )
                            }
                        }

                        is VehicleSettingsState.Ready -> {
                            val generalSettings = vehicleSettingsState.response.generalSettings
                            IosSettingsSection(
                                title = stringResource(R.string.feature_general_vehicle_settings_title)
                            ) {
                                generalSettings?.preferredLanguage?.let { value ->
                                    VehicleSettingsValueCard(
                                        label = stringResource(R.string.vehicle_general_language),
                                        value = value
                                    )
                                }
                                generalSettings?.timeFormat?.let { value ->
                                    VehicleSettingsValueCard(
                                        label = stringResource(R.string.vehicle_general_time_format),
                                        value = value
                                    )
                                }
                                // Adds one card for each field still being saved, labelled with
                                // the raw field name.
                                vehicleSettingsState.savingFields.forEach { field ->
                                    VehicleSettingsSavingCard(
                                        label = field,
                                        operatingLabel = stringResource(R.string.vehicle_operating)
                                    )
                                }
                            }
                        }
                    }
                }
            }
            // Both overlays come after the scrollable content, so they draw above it, centred in
            // the page.
            AnimatedVisibility(
                visible = showSavingOverlay,
                modifier = Modifier.align(Alignment.Center),
                enter = fadeIn(),
                exit = fadeOut()
            ) {
                VehicleSettingsSavingToast(
                    message = stringResource(R.string.vehicle_settings_saving)
                )
            }
            AnimatedVisibility(
                visible = showSaveFailureToast,
                modifier = Modifier.align(Alignment.Center),
                enter = fadeIn(),
                exit = fadeOut()
            ) {
                VehicleSettingsSavingToast(
                    message = stringResource(R.string.vehicle_settings_save_failed)
                )
            }
        }
    }
}
