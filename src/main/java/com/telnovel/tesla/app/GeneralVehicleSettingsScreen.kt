/*
 * Draws the general settings page in Jetpack Compose and holds the plain functions that decide its
 * vehicle-settings, notification-permission and saved-address text. GeneralSettingsFeatureScreen
 * takes a GeneralSettingsFeatureUiState and an onAction callback. Rows, toggles and buttons report
 * user input only by sending GeneralSettingsFeatureAction values through onAction; the screen
 * changes no feature state itself. The screen keeps local flags for the saving overlay, the
 * failure toast and the last rollback reason code. It passes that code down through SettingsColumn
 * to VehicleSettingsSection, where vehicleSettingsPresentation combines it with the current
 * VehicleSettingsState to choose the status text and whether the toggles can be edited.
 */
package com.telnovel.tesla.app

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.semantics.toggleableState
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.telnovel.tesla.R
import com.telnovel.tesla.ui.parity.IosSettingsSection
import com.telnovel.tesla.data.PushNotificationPreferenceKind
import com.telnovel.tesla.data.PushNotificationPreferencesOwner
import com.telnovel.tesla.data.deniesVehicleSettingsAccess
import com.telnovel.tesla.model.AccountSnapshot
import com.telnovel.tesla.model.AccountStatus
import com.telnovel.tesla.model.AddressPlace
import com.telnovel.tesla.model.PageBackgroundPreference
import com.telnovel.tesla.model.VehicleSettingsSnapshot
import com.telnovel.tesla.model.VehicleSettingsState
import com.telnovel.tesla.ui.components.MaodouBackButton
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.components.maodouGlassCard
import com.telnovel.tesla.ui.parity.IosGlassCard
import com.telnovel.tesla.ui.parity.IosLoadingToast
import com.telnovel.tesla.ui.parity.IosSettingsRow
import com.telnovel.tesla.ui.parity.IosTextToast
import com.telnovel.tesla.ui.theme.MaodouColors
import com.telnovel.tesla.ui.theme.MaodouFonts
import com.telnovel.tesla.ui.theme.MaodouTheme
import kotlinx.coroutines.delay

/**
 * Matches a trailing bracketed walking distance, in half- or full-width brackets and in metres,
 * kilometres or minutes, but only when it directly follows 号 or 號. For example, "科技路1号（步行200米）"
 * matches from the bracket to the end, so the summary shows "科技路1号".
 */
private val savedPlaceWalkingSuffix = Regex(
    """(?<=[号號])\s*[(（][^()（）]*步行\s*[0-9.]+\s*(?:米|公里|分钟|分鐘)\s*[)）]$""",
)

/**
 * Maps the OS notification permission to the fix the UI should offer. It only offers one when at
 * least one server preference is on. For example, (DENIED, true) gives REQUEST,
 * (PERMANENTLY_DENIED, true) gives OPEN_SETTINGS, and any permission with false gives NONE.
 */
internal fun notificationPermissionRemediation(
    permission: NotificationPermissionUiState,
    hasEnabledServerPreference: Boolean,
): NotificationPermissionRemediation {
    // With no enabled, confirmed preference there is nothing to deliver, so the permission state
    // does not matter.
    if (!hasEnabledServerPreference) {
        return NotificationPermissionRemediation.NONE
    }
    return when (permission) {
        NotificationPermissionUiState.GRANTED,
        NotificationPermissionUiState.NOT_REQUIRED,
        -> NotificationPermissionRemediation.NONE

        // A permission that was never asked for or was denied once can still be requested from the
        // app.
        NotificationPermissionUiState.NOT_REQUESTED,
        NotificationPermissionUiState.DENIED,
        -> NotificationPermissionRemediation.REQUEST

        // After a permanent denial only the system settings screen can change the permission.
        NotificationPermissionUiState.PERMANENTLY_DENIED -> NotificationPermissionRemediation.OPEN_SETTINGS
    }
}

/**
 * Builds the key under which push preferences are stored for this account and vehicle. It returns
 * null when canShowTeslaSettings rejects the snapshot, and the screen then hides the notification
 * section.
 */
internal fun AccountSnapshot.pushNotificationPreferencesOwner(environment: String): PushNotificationPreferencesOwner? {
    if (!canShowTeslaSettings(this)) {
        return null
    }
    // A missing issuer or subject becomes an empty string. The VIN is uppercased, so "abc" and
    // "ABC" give the same owner, and a blank VIN becomes null instead of an empty string.
    return PushNotificationPreferencesOwner(
        environment = environment,
        accountIssuer = teslaIssuer.orEmpty(),
        accountSubject = teslaSubject.orEmpty(),
        authorizationGeneration = authorizationGeneration,
        selectedVin = selectedVin
            ?.uppercase()
            ?.takeIf { it.isNotBlank() },
    )
}

/**
 * Reduces the settings state to one presentation value. While savingFields is not empty, Ready
 * reports SAVING. For an Error, the access-denial check runs first, so a denial code stays
 * AUTHORIZATION_FAILED even when it equals the rollback code.
 */
fun vehicleSettingsPresentation(
    state: VehicleSettingsState,
    rollbackReasonCode: String?,
): VehicleSettingsPresentation {
    return when (state) {
        VehicleSettingsState.NotLoaded,
        is VehicleSettingsState.Loading,
        -> VehicleSettingsPresentation.LOADING

        is VehicleSettingsState.Ready -> {
            if (state.savingFields.isEmpty()) {
                VehicleSettingsPresentation.READY
            } else {
                VehicleSettingsPresentation.SAVING
            }
        }

        is VehicleSettingsState.Error -> when {
            state.reasonCode.deniesVehicleSettingsAccess() -> VehicleSettingsPresentation.AUTHORIZATION_FAILED
            // The rollback code is only set by the screen after a save was running. For example,
            // an Error with reasonCode "E" and rollbackReasonCode "E" gives UPDATE_ROLLED_BACK,
            // while the same error with a null rollback code gives LOAD_FAILED.
            rollbackReasonCode != null && state.reasonCode == rollbackReasonCode -> {
                VehicleSettingsPresentation.UPDATE_ROLLED_BACK
            }
            else -> VehicleSettingsPresentation.LOAD_FAILED
        }
    }
}

/**
 * All four checks must pass to open the vehicle picker. For example, a CONNECTED account that
 * still requires device authorization, or one with a blank issuer or subject, is sent to vehicle
 * management instead.
 */
internal fun generalSettingsVehicleSelectionRoute(account: AccountSnapshot): AppRoute {
    return if (
        account.status == AccountStatus.CONNECTED &&
        !account.requiresDeviceAuthorization &&
        !account.teslaSubject.isNullOrBlank() &&
        !account.teslaIssuer.isNullOrBlank()
    ) AppRoute.VehiclePicker else AppRoute.VehicleManagement
}

// General vehicle settings page: tracks in-flight saves, shows a delayed saving overlay and a
// short failure toast, and lays out the page background, the scrollable content and the overlays.
@Composable
internal fun GeneralSettingsFeatureScreen(
    state: GeneralSettingsFeatureUiState,
    pageBackground: PageBackgroundPreference,
    onAction: (GeneralSettingsFeatureAction) -> Unit,
    modifier: Modifier = Modifier
) {
    // The lifecycle owner is an effect key, so a new owner restarts the refresh loop below.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Holding the callback in updated state lets the long-running effects call the newest onAction
    // without restarting each time the lambda changes.
    val onActionState = rememberUpdatedState(onAction)
    val vehicleSettings =
        (state.vehicleSettings as? VehicleSettingsState.Ready)
    // This is true only while a Ready state has at least one field being saved. Loading and Error
    // states count as not saving.
    val savingVehicleSettings =
        vehicleSettings?.savingFields?.isNotEmpty() == true

    // Both values are saveable and keyed by the VIN. They survive activity recreation but reset to
    // false and null when a different vehicle is selected.
    var vehicleSaveWasInFlight by rememberSaveable(state.selectedVin) { mutableStateOf(false) }
    val rollbackReasonCodeState = rememberSaveable(state.selectedVin) { mutableStateOf<String?>(null) }
    var rollbackReasonCode by rollbackReasonCodeState
    // The overlay and toast flags use plain remember, so after recreation they start hidden again.
    var showSavingOverlay by remember { mutableStateOf(false) }
    var showSaveFailureToast by remember { mutableStateOf(false) }

    // The effect restarts whenever the notification owner, authorization availability or VIN
    // changes. The block inside runs on every move to RESUMED and is cancelled on leaving it, so
    // settings are refreshed each time the page returns to the foreground.
    LaunchedEffect(
        lifecycleOwner,
        state.notificationOwner,
        state.vehicleAuthorizationAvailable,
        state.selectedVin
    ) {
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            // The vehicle refresh is only requested while authorization is available. The
            // notification refresh needs an owner, so it is skipped when the owner is null.
            if (state.vehicleAuthorizationAvailable) onActionState.value(GeneralSettingsFeatureAction.RefreshVehicleSettings)
            state.notificationOwner?.let { onActionState.value(GeneralSettingsFeatureAction.RefreshNotificationSettings(it)) }
        }
    }

    // The overlay only appears when a save is still running after a short delay.
    LaunchedEffect(savingVehicleSettings) {
        // The effect restarts each time the saving flag flips. The overlay is hidden first, and a
        // save that ends within 300 ms cancels the delay before the overlay is shown.
        showSavingOverlay = false
        if (savingVehicleSettings) {
            // The save is marked as in flight and any earlier rollback code is cleared, so the
            // next Error can be linked to this save.
            vehicleSaveWasInFlight = true
            rollbackReasonCode = null
            delay(300)
            showSavingOverlay = true
        }
    }

    // An error after an in-flight save is reported as a failed save; otherwise the flags are reset
    // once the settings reload or settle.
    LaunchedEffect(state.vehicleSettings) {
        // When an Error arrives while a save was running, its reason code becomes the rollback
        // code. vehicleSettingsPresentation then compares that code with the same error and
        // reports UPDATE_ROLLED_BACK.
        val vehicleSettingsError = state.vehicleSettings as? VehicleSettingsState.Error
        if (vehicleSettingsError != null && vehicleSaveWasInFlight) {
            rollbackReasonCode = vehicleSettingsError.reasonCode
            vehicleSaveWasInFlight = false
            showSaveFailureToast = true
            // If the settings state changes during the 1.5 s wait, the effect is cancelled. The
            // finally block still hides the toast, so it cannot stay on screen.
            try {
                delay(1500)
            } finally {
                showSaveFailureToast = false
            }
        } else if (state.vehicleSettings is VehicleSettingsState.Loading) {
            // A reload drops the link to the earlier save, so a later load error shows as a load
            // failure and not as a rollback.
            vehicleSaveWasInFlight = false
            rollbackReasonCode = null
        } else if (state.vehicleSettings is VehicleSettingsState.Ready &&
            !savingVehicleSettings
        ) {
            // A Ready state with nothing saving means the save finished or was never started, so
            // both markers are cleared.
            vehicleSaveWasInFlight = false
            rollbackReasonCode = null
        }
    }

    // Layers are drawn from back to front: first the page background, then the scrolling content
    // under the navigation bar, then the two centred overlays.
    Box(
        modifier = modifier.fillMaxSize()
    ) {
        SelectedPageBackground(
            preference = pageBackground,
            modifier = Modifier.fillMaxSize(),
            0f
        )
        Box(
            modifier = Modifier.fillMaxSize()
        ) {
            // The scroll state is shared by the edge layout and the column, so both follow the
            // same scroll position.
            val pageScrollState = rememberScrollState()
            MaodouScrollEdgeLayout(
                modifier = Modifier.fillMaxSize(),
                scrollState = pageScrollState,
                navigationBar = { NavigationBarSection(onAction) },
            ) { topPadding ->
                SettingsColumn(pageScrollState, state, onAction, rollbackReasonCodeState, topPadding)
            }
            // The saving and failure overlays are driven by the flags set in the effects above, so
            // only their timing decides what is visible.
            AnimatedVisibility(
                visible = showSavingOverlay,
                modifier = Modifier.align(Alignment.Center),
                enter = fadeIn(),
                exit = fadeOut()
            ) {
                SettingsLoadingToast(
                    message = stringResource(R.string.vehicle_settings_saving)
                )
            }
            AnimatedVisibility(
                visible = showSaveFailureToast,
                modifier = Modifier.align(Alignment.Center),
                enter = fadeIn(),
                exit = fadeOut()
            ) {
                SettingsTextToast(
                    message = stringResource(R.string.vehicle_settings_save_failed)
                )
            }
        }
    }
}

private fun newFlagState(): MutableState<Boolean> = mutableStateOf(false)

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun <T : Any> newNullableValueState(): MutableState<T?> = mutableStateOf(null)

internal fun <T : Any> MutableState<T?>.read(): T? = value

@Composable
private fun NavigationBarSection(
    onAction: (GeneralSettingsFeatureAction) -> Unit,
) {
    // Remembering the lambda keyed by onAction keeps the same click handler across recompositions
    // until the callback changes.
    val onClickBack = remember(onAction) {
        { onAction(GeneralSettingsFeatureAction.Back) }
    }
    GeneralSettingsNavigationBar(onClickBack)
}

/**
 * Lays out the scrolling page body in a fixed order: account, addresses, vehicle settings,
 * notifications, the single-vehicle card and logout. Each block appears only when its own
 * condition holds.
 */
@Composable
private fun SettingsColumn(
    scrollState: ScrollState,
    state: GeneralSettingsFeatureUiState,
    onAction: (GeneralSettingsFeatureAction) -> Unit,
    vehicleLabelState: MutableState<String?>,
    headerInset: Dp,
) {
    // The paddings are applied after verticalScroll, so the header inset, the navigation-bar inset
    // and the extra 20 dp top and 32 dp bottom all scroll with the content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(scrollState)
            .padding(top = headerInset)
            .navigationBarsPadding()
            .padding(top = 20.dp, bottom = 32.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        if (state.phoneLoggedIn) {
            // A blank or missing masked phone falls back to the generic signed-in text, so the
            // account row is never empty.
            val accountDisplay = state.maskedPhone?.takeIf(String::isNotBlank)
                ?: stringResource(R.string.owner_account_signed_in)
            // Other Vehicle 模式：账号标识行独立置于分组卡之外；
            // 常规模式：保持在分组卡内。
            if (state.isOtherVehicle) {
                OtherVehicleOwnerAccountHeader(
                    accountText = accountDisplay,
                    modifier = Modifier.padding(horizontal = 16.dp),
                )
            } else {
                IosGlassCard(modifier = Modifier.padding(horizontal = 16.dp)) {
                    AccountHeaderCard(maskedPhone = accountDisplay, onAction = onAction)
                }
            }
        }
        IosGlassCard(modifier = Modifier.padding(horizontal = 16.dp)) {
            HomeAndWorkAddressRows(state, onAction)
        }
        // The vehicle section is also shown without current authorization, as long as the settings
        // state still yields a VIN from cachedVinOrNull.
        if (state.vehicleAuthorizationAvailable || state.vehicleSettings.cachedVinOrNull() != null) {
            VehicleSettingsSection(
                state,
                vehicleLabelState.read(),
                onAction,
            )
        }
        // Notification settings need an owner, and the owner is null when the account cannot show
        // vehicle settings, so the whole section is omitted then.
        state.notificationOwner?.let { owner ->
            NotificationSettingsSection(
                state,
                owner,
                onAction,
            )
        }
        // 「单车连接方式」：置于分组卡内。
        if (state.isOtherVehicle) {
            IosGlassCard(
                modifier = Modifier.padding(horizontal = 16.dp),
                contentPadding = PaddingValues(vertical = 8.dp),
            ) {
                OtherVehicleCard(
                    state = state,
                    onAction = onAction,
                )
            }
        }
        // 「退出登录」按钮：仅在「已登录」状态展示，随设置页一同滚动。
        if (state.phoneLoggedIn) {
            Column(
                modifier = Modifier.padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // While logout runs, the label changes to the progress text and the button is
                // disabled, so a second tap cannot send another Logout.
                SettingsActionButton(
                    title = stringResource(
                        if (state.phoneLogoutInProgress) {
                            R.string.owner_logout_progress
                        } else {
                            R.string.owner_logout
                        },
                    ),
                    enabled = !state.phoneLogoutInProgress,
                    onClick = remember(onAction) {
                        { onAction(GeneralSettingsFeatureAction.Logout) }
                    },
                )
                if (state.phoneLogoutError) {
                    SettingsStatus(stringResource(R.string.owner_logout_failed))
                }
            }
        }
    }
}

/** The single vehicle's connection: the row opens vehicle management, where it is set up. */
@Composable
private fun OtherVehicleCard(
    state: GeneralSettingsFeatureUiState,
    onAction: (GeneralSettingsFeatureAction) -> Unit,
) {
    // The subtitle shows the vehicle name only when it is not blank; otherwise the row has just
    // the title.
    IosSettingsRow(
        title = "单车连接方式",
        subtitle = state.vehicleName?.takeIf(String::isNotBlank),
        onClick = remember(onAction) { { onAction(GeneralSettingsFeatureAction.OpenVehicleManagement) } },
    )
}

@Composable
private fun AccountHeaderCard(
    maskedPhone: String,
    onAction: (GeneralSettingsFeatureAction) -> Unit,
) {
    IosSettingsRow(
        title = stringResource(R.string.owner_account_title),
        subtitle = maskedPhone,
        onClick = remember(onAction) {
            { onAction(GeneralSettingsFeatureAction.OpenAccount) }
        },
    )
}

@Composable
private fun ColumnScope.HomeAndWorkAddressRows(
    state: GeneralSettingsFeatureUiState,
    onAction: (GeneralSettingsFeatureAction) -> Unit,
) {
    // Both handlers are remembered per onAction, so each row keeps a stable click lambda.
    val onHome = remember(onAction) {
        {
            onAction(GeneralSettingsFeatureAction.EditSavedPlace(AddressSavedPlaceKind.HOME))
        }
    }
    val onWork = remember(onAction) {
        {
            onAction(GeneralSettingsFeatureAction.EditSavedPlace(AddressSavedPlaceKind.WORK))
        }
    }
    SavedPlaceSettingsRow(
        title = stringResource(R.string.owner_home_address),
        place = state.homeAddress,
        onClick = onHome,
    )
    SavedPlaceSettingsRow(
        title = stringResource(R.string.owner_work_address),
        place = state.workAddress,
        onClick = onWork,
    )
}

@Composable
private fun SavedPlaceSettingsRow(title: String, place: AddressPlace?, onClick: () -> Unit) {
    // The unset text comes from resources here, so the Chinese default of
    // savedPlaceSettingsSummary only applies to callers that omit it.
    IosSettingsRow(
        title = title,
        subtitle = savedPlaceSettingsSummary(place, stringResource(R.string.owner_address_unset)),
        onClick = onClick,
    )
}

/**
 * Turns a saved place into a short subtitle. A null place or an invalid coordinate shows the unset
 * text. A blank address falls back to the place name, which may be null. Otherwise the district
 * prefix and any trailing walking-distance note are removed.
 */
internal fun savedPlaceSettingsSummary(
    place: AddressPlace?,
    unset: String = "未设置",
): String? {
    if (place == null) return unset
    if (!place.coordinate.isValid) return unset
    val rawAddress = place.address?.trim().orEmpty()
    // The address is trimmed before the check, so an address of only spaces also falls back to the
    // name.
    if (rawAddress.isEmpty()) return place.name
    // A district that does not already prefix the address is matched with the country prefix.
    val district = place.district?.trim().orEmpty()
        .let { value ->
            when {
                value.isEmpty() -> ""
                rawAddress.startsWith(value) -> value
                else -> "中国$value"
            }
        }
    val addressWithoutDistrict = when {
        district.isEmpty() -> rawAddress
        // When the address is no longer than the district, it is kept whole, so removing the
        // prefix can never leave an empty summary.
        rawAddress.length <= district.length -> rawAddress
        // The text left after the prefix is trimmed. For example, "上海市 科技路1号" becomes "科技路1号".
        rawAddress.startsWith(district) -> rawAddress.removePrefix(district).trim()
        else -> rawAddress
    }
    return addressWithoutDistrict.replace(savedPlaceWalkingSuffix, "")
}

@Composable
private fun GeneralSettingsNavigationBar(onBack: () -> Unit) {
    // The bar has a fixed height of 44 dp, with the title centred over the whole width and the
    // back button pinned to the start edge.
    Box(Modifier.fillMaxWidth().height(44.dp)) {
        MaodouText(
            text = stringResource(R.string.owner_settings_title),
            modifier = Modifier.align(Alignment.Center),
            color = MaodouColors.primaryText,
            fontSize = 17.sp,
            fontWeight = FontWeight.Medium,
        )
        MaodouBackButton(
            contentDescription = stringResource(R.string.owner_settings_back),
            onClick = onBack,
            modifier = Modifier.align(Alignment.CenterStart).padding(start = 16.dp),
        )
    }
}

@Composable
private fun VehicleSettingsSection(
    state: GeneralSettingsFeatureUiState,
    rollbackReasonCode: String?,
    onAction: (GeneralSettingsFeatureAction) -> Unit,
) {
    // Wraps the ColumnScope overload below in a titled glass card. Both overloads take the same
    // named arguments.
    SettingsSection(title = "车辆设置") {
        VehicleSettingsSection(
            state = state,
            onAction = onAction,
            rollbackReasonCode = rollbackReasonCode,
        )
    }
}

@Composable
private fun ColumnScope.VehicleSettingsSection(
    state: GeneralSettingsFeatureUiState,
    onAction: (GeneralSettingsFeatureAction) -> Unit,
    rollbackReasonCode: String?,
) {
    // The VIN is trimmed and uppercased only for display and the blank check. With no VIN, the
    // section shows a prompt and a select-vehicle button and returns early, so no toggles are
    // drawn.
    val selectedVin = state.selectedVin?.trim()?.uppercase().orEmpty()
    if (selectedVin.isBlank()) {
        MaodouText(
            text = "请先选择要设置的车辆",
            color = MaodouColors.settingsSecondaryText,
            fontSize = 13.sp,
        )
        SettingsActionButton(
            title = "选择车辆",
            onClick = remember(onAction) { { onAction(GeneralSettingsFeatureAction.SelectVehicle) } },
        )
        return
    }
    val displayName = state.vehicleName?.takeIf { it.isNotBlank() }
    // With a name the line reads "name · VIN", for example "Model Y · 5YJ…"; without one it shows
    // only the VIN.
    MaodouText(
        text = displayName?.let { "$it · $selectedVin" } ?: selectedVin,
        color = MaodouColors.settingsSecondaryText,
        fontSize = 13.sp,
        lineHeight = 18.sp,
        maxLines = 2,
    )

    // The snapshot also comes from Loading and Error states through their previous value, so the
    // toggles keep showing the last known settings while reloading or after a failure.
    val snapshot = state.vehicleSettings.snapshotOrNull()
    val presentation = vehicleSettingsPresentation(state.vehicleSettings, rollbackReasonCode)
    val isLoading = presentation == VehicleSettingsPresentation.LOADING
    val isSaving = presentation == VehicleSettingsPresentation.SAVING
    val isLoadFailed = presentation == VehicleSettingsPresentation.LOAD_FAILED
    val isAuthorizationFailed = presentation == VehicleSettingsPresentation.AUTHORIZATION_FAILED
    val isRolledBack = presentation == VehicleSettingsPresentation.UPDATE_ROLLED_BACK
    val rollbackState = state.vehicleSettings as? VehicleSettingsState.Error
    // This is true only for an Error that allows retrying the update. It decides both whether a
    // rolled-back page stays editable and whether the reload prompt is hidden.
    val requestedRollbackRetry = rollbackState?.canRetryUpdate == true
    // Toggles are editable when settings are ready, or after a rollback that still allows retrying the update.
    val canEdit = state.vehicleAuthorizationAvailable &&
        snapshot != null &&
        (
            presentation == VehicleSettingsPresentation.READY ||
                (isRolledBack && requestedRollbackRetry)
        )
    // With no snapshot the ETC switch shows on, while the two trip switches below show off.
    val hasEtc = snapshot?.hasEtc ?: true
    SettingsToggleRow(
        title = "是否有 ETC",
        subtitle = "开启后高速费按95折估算",
        checked = hasEtc,
        enabled = canEdit,
        trailingProgress = isLoading,
        onCheckedChange = remember(onAction) {
            { checked ->
                onAction(
                    GeneralSettingsFeatureAction.SetVehicleSetting(
                        field = ServerSettingField.HAS_ETC,
                        enabled = checked,
                    ),
                )
            }
        },
    )
    val tripRecording = snapshot?.tripRecordingEnabled ?: false
    SettingsToggleRow(
        title = "记录行程",
        subtitle = "开启后自动记录每次行程，无需打开 App",
        checked = tripRecording,
        enabled = canEdit,
        onCheckedChange = remember(onAction) {
            { checked ->
                onAction(
                    GeneralSettingsFeatureAction.SetVehicleSetting(
                        field = ServerSettingField.TRIP_RECORDING,
                        enabled = checked,
                    ),
                )
            }
        },
    )
    val tripPlaceNames = snapshot?.tripPlaceNamesEnabled ?: false
    SettingsToggleRow(
        title = "记录行程地址",
        subtitle = "开启后记录起终点详细地址",
        checked = tripPlaceNames,
        enabled = canEdit,
        onCheckedChange = remember(onAction) {
            { checked ->
                onAction(
                    GeneralSettingsFeatureAction.SetVehicleSetting(
                        field = ServerSettingField.TRIP_PLACE_NAMES,
                        enabled = checked,
                    ),
                )
            }
        },
    )

    // Branches are checked in order and at most one status block is drawn. SAVING adds nothing
    // here because the page-level overlay covers it. A rollback that allows retrying also adds
    // nothing, since the toggles are editable again.
    when {
        isLoading -> SettingsStatus("正在读取车辆设置…")
        isSaving -> Unit
        isAuthorizationFailed -> {
            SettingsStatus("车辆授权状态已变化，请在授权管理中重新确认")
            SettingsActionButton(
                title = "授权管理",
                onClick = remember(onAction) {
                    { onAction(GeneralSettingsFeatureAction.OpenVehicleManagement) }
                },
            )
        }
        isLoadFailed -> {
            SettingsStatus("车辆设置加载失败，请重试")
            SettingsActionButton(
                title = "重试",
                onClick = remember(onAction) {
                    { onAction(GeneralSettingsFeatureAction.RefreshVehicleSettings) }
                },
            )
        }
        // When the rollback cannot be retried in place, the user is asked to reload, which sends
        // the same refresh action as a load failure.
        isRolledBack && !requestedRollbackRetry -> {
            SettingsStatus("车辆设置更新失败，请重新读取")
            SettingsActionButton(
                title = "重试",
                onClick = remember(onAction) {
                    { onAction(GeneralSettingsFeatureAction.RefreshVehicleSettings) }
                },
            )
        }
    }
}

@Composable
private fun NotificationSettingsSection(
    state: GeneralSettingsFeatureUiState,
    owner: PushNotificationPreferencesOwner,
    onAction: (GeneralSettingsFeatureAction) -> Unit,
) {
    // Both toggles, the permission status and the sync retry all use the same owner, so every
    // action sent from here targets that account and vehicle.
    SettingsSection(title = "通知设置") {
        NotificationToggleRow(
            title = "行程结束通知",
            subtitle = "开启后行程结束后通知",
            checked = state.notifications.tripFinished,
            kind = PushNotificationPreferenceKind.TRIP_FINISHED,
            state = state,
            owner = owner,
            onAction = onAction,
        )
        NotificationToggleRow(
            title = "充电状态通知",
            subtitle = "开启后充电开始及完成时通知",
            checked = state.notifications.chargingStatus,
            kind = PushNotificationPreferenceKind.CHARGING_STATUS,
            state = state,
            owner = owner,
            onAction = onAction,
        )
        NotificationPermissionStatus(
            state = state,
            onAction = onAction,
        )
        // Any recorded failure shows one full-width tappable line that asks for a full refresh of
        // the owner's notification settings.
        if (state.notificationFailures.isNotEmpty()) {
            val retry = remember(onAction, owner) { { onAction(GeneralSettingsFeatureAction.RefreshNotificationSettings(owner)) } }
            MaodouText(
                text = "通知设置同步失败，点击重试",
                modifier = Modifier
                    .fillMaxWidth()
                    .height(44.dp)
                    .clickable(role = Role.Button, onClick = retry)
                    .padding(vertical = 12.dp),
                color = MaodouColors.primaryText,
                fontSize = 15.sp,
                textAlign = TextAlign.Center,
            )
        }
    }
}

@Composable
private fun NotificationPermissionStatus(
    state: GeneralSettingsFeatureUiState,
    onAction: (GeneralSettingsFeatureAction) -> Unit,
) {
    // First enabled preference that the server has confirmed and that is not being saved.
    val serverOwner = when {
        state.notifications.tripFinished &&
            PushNotificationPreferenceKind.TRIP_FINISHED in state.notificationConfirmed &&
            PushNotificationPreferenceKind.TRIP_FINISHED !in state.notificationSaving -> PushNotificationPreferenceKind.TRIP_FINISHED
        state.notifications.chargingStatus &&
            PushNotificationPreferenceKind.CHARGING_STATUS in state.notificationConfirmed &&
            PushNotificationPreferenceKind.CHARGING_STATUS !in state.notificationSaving -> PushNotificationPreferenceKind.CHARGING_STATUS
        else -> null
    }
    // Whether any preference qualified is the only thing passed on; which kind it was only decides
    // whether NONE still offers the system settings button.
    when (notificationPermissionRemediation(state.notificationPermission, serverOwner != null)) {
        NotificationPermissionRemediation.NONE -> serverOwner?.let {
            SettingsActionButton(
                title = "系统通知设置",
                onClick = { onAction(GeneralSettingsFeatureAction.OpenNotificationSettings) },
            )
        }
        NotificationPermissionRemediation.REQUEST -> {
            // A permission never asked for gets the "not yet on" message. A denied permission gets
            // the "can grant again" message.
            SettingsStatus(if (state.notificationPermission == NotificationPermissionUiState.NOT_REQUESTED) "系统通知权限尚未开启" else "系统通知权限未开启，可再次授权")
            // While a request is pending, the button shows progress and is disabled, so only one
            // permission prompt can be started.
            SettingsActionButton(
                title = if (state.notificationPermissionRequesting) "正在请求通知权限…" else "开启通知权限",
                enabled = !state.notificationPermissionRequesting,
                onClick = { onAction(GeneralSettingsFeatureAction.RequestNotificationPermission) },
            )
        }
        NotificationPermissionRemediation.OPEN_SETTINGS -> {
            SettingsStatus("系统通知权限已关闭，请在系统设置中开启")
            SettingsActionButton("前往系统设置") { onAction(GeneralSettingsFeatureAction.OpenNotificationSettings) }
        }
    }
}

@Composable
private fun NotificationToggleRow(
    title: String,
    subtitle: String,
    checked: Boolean,
    kind: PushNotificationPreferenceKind,
    state: GeneralSettingsFeatureUiState,
    owner: PushNotificationPreferencesOwner,
    onAction: (GeneralSettingsFeatureAction) -> Unit,
) {
    // A toggle can be used only when the server has confirmed its kind and no save for it is
    // running. Until then, taps are ignored.
    val saving = kind in state.notificationSaving
    val enabled = kind in state.notificationConfirmed && !saving
    SettingsToggleRow(
        title,
        subtitle,
        checked,
        enabled,
    ) { onAction(GeneralSettingsFeatureAction.SetNotification(owner, kind, it)) }
}

@Composable
private fun SettingsSection(title: String, content: @Composable ColumnScope.() -> Unit) {
    // The title sits outside the card with the same 16 dp side inset as the card, so the header
    // lines up with the card's edge.
    Column(modifier = Modifier.fillMaxWidth()) {
        MaodouText(
            text = title,
            color = MaodouColors.sectionHeaderText,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
            modifier = Modifier.padding(horizontal = 16.dp),
        )
        Spacer(Modifier.height(10.dp))
        Column(
            modifier = Modifier
                .padding(horizontal = 16.dp)
                .fillMaxWidth()
                .maodouGlassCard(RoundedCornerShape(16.dp))
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            content = content,
        )
    }
}

@Composable
private fun SettingsToggleRow(
    title: String,
    subtitle: String,
    checked: Boolean,
    enabled: Boolean,
    trailingProgress: Boolean = false,
    onCheckedChange: (Boolean) -> Unit
) {
    // The text column takes all width left over, so the optional spinner and the switch keep their
    // own size at the end of the row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(5.dp)
        ) {
            MaodouText(
                title,
                color = MaodouColors.primaryText,
                fontWeight = FontWeight.Medium,
                fontSize = 16.sp,
                lineHeight = 20.sp,
                style = TextStyle(
                    fontFamily = MaodouFonts.text,
                    platformStyle = PlatformTextStyle(includeFontPadding = false)
                )
            )
            MaodouText(
                subtitle,
                color = MaodouColors.settingsSecondaryText,
                fontSize = 13.sp,
                lineHeight = 16.sp,
                style = TextStyle(
                    fontFamily = MaodouFonts.text,
                    platformStyle = PlatformTextStyle(includeFontPadding = false)
                )
            )
        }
        if (trailingProgress) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = MaodouColors.secondaryText,
                strokeWidth = 2.dp
            )
        }
        IosSettingsSwitch(checked, enabled, title, subtitle, onCheckedChange)
    }
}

@Composable
private fun IosSettingsSwitch(
    checked: Boolean,
    enabled: Boolean,
    label: String,
    hint: String,
    onCheckedChange: (Boolean) -> Unit
) {
    val haptic = LocalHapticFeedback.current
    // The thumb slides between 2 dp and 23 dp. With a 63 dp track and a 38 dp thumb, 23 + 38 = 61
    // leaves 2 dp on the right, matching the 2 dp gap on the left when off.
    val thumbOffset by animateDpAsState(
        targetValue = if (checked) 23.dp else 2.dp,
        label = "settings-switch-thumb"
    )
    Box(
        modifier = Modifier
            .width(63.dp)
            .height(28.dp)
            .alpha(if (enabled) 1f else 0.45f)
            .clip(RoundedCornerShape(14.dp))
            .background(if (checked) MaodouColors.blueAccent else MaodouColors.primaryText.copy(alpha = 0.35f))
            .clickable(
                enabled = enabled,
                role = Role.Switch,
                onClick = {
                    haptic.performHapticFeedback(HapticFeedbackType.SegmentFrequentTick)
                    onCheckedChange(!checked)
                }
            )
            .semantics(mergeDescendants = true) {
                // Descendants are merged into one node, which is read as label and hint joined by
                // a comma, or the label alone when the hint is blank.
                contentDescription = if (hint.isNotBlank()) "$label, $hint" else label
                stateDescription = if (checked) "开启" else "关闭"
                toggleableState = ToggleableState(checked)
            }
    ) {
        // The thumb is 24 dp tall and offset 2 dp down inside the 28 dp track, leaving 2 dp above
        // and below it.
        Box(
            modifier = Modifier
                .offset(x = thumbOffset, y = 2.dp)
                .width(38.dp)
                .height(24.dp)
                .shadow(elevation = 1.dp, shape = RoundedCornerShape(12.dp), clip = false)
                .background(MaodouColors.primaryText, RoundedCornerShape(12.dp))
        )
    }
}

// Click handler of the iOS-style switch: haptic tick, then report the flipped value.
private fun iosSettingsSwitchToggle(
    haptic: HapticFeedback,
    onCheckedChange: (Boolean) -> Unit,
    checked: Boolean,
) {
    // The flipped value is sent right after the haptic tick, the same order the inline switch
    // handler uses.
    haptic.performHapticFeedback(HapticFeedbackType.ContextClick)
    onCheckedChange(!checked)
}

// Accessibility semantics of the iOS-style switch.
private fun iosSettingsSwitchSemantics(
    label: String,
    description: String,
    checked: Boolean,
    semantics: SemanticsPropertyReceiver,
) {
    semantics.role = Role.Switch
    // The label and description are joined with a full-width comma. The stateDescription below
    // gives the spoken on or off state.
    semantics.contentDescription = "$label，$description"
    semantics.stateDescription = if (checked) "已开启" else "已关闭"
}

@Composable
private fun SettingsStatus(message: String) {
    MaodouText(
        message,
        color = MaodouColors.settingsSecondaryText,
        fontSize = 13.sp,
        lineHeight = 18.sp,
    )
}

@Composable
private fun SettingsActionButton(
    title: String,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // Alpha comes after background in the chain, so when disabled only the label is drawn at 45%,
    // and the button background keeps its full colour.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(44.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(MaodouColors.overlayBackground)
            .alpha(if (enabled) 1f else 0.45f)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        MaodouText(title, color = MaodouColors.primaryText, fontSize = 15.sp, fontWeight = FontWeight.Medium)
    }
}

@Composable
private fun SettingsTextToast(message: String) {
    IosTextToast(message)
}

@Composable
private fun SettingsLoadingToast(message: String) {
    IosLoadingToast(message)
}

// Last known snapshot; loading and error states keep the previous one.
private fun VehicleSettingsState.snapshotOrNull(): VehicleSettingsSnapshot? {
    return when (this) {
        // NotLoaded has no earlier value to fall back on, so it is the only state that always
        // yields null.
        VehicleSettingsState.NotLoaded -> null
        is VehicleSettingsState.Loading -> previous
        is VehicleSettingsState.Ready -> value
        is VehicleSettingsState.Error -> previous
    }
}

/**
 * The preview uses default state and background values with an empty action callback, so tapping
 * in the preview does nothing.
 */
@Preview(name = "车辆设置 iOS 对齐", widthDp = 393, heightDp = 852)
@Composable
private fun GeneralVehicleSettingsIosParityPreview() {
    MaodouTheme {
        GeneralSettingsFeatureScreen(
            GeneralSettingsFeatureUiState(),
            PageBackgroundPreference(),
            {},
        )
    }
}
