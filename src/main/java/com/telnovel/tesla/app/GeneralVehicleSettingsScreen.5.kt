package com.telnovel.tesla.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnovel.tesla.data.PushNotificationPreferenceKind
import com.telnovel.tesla.data.PushNotificationPreferencesOwner
import com.telnovel.tesla.model.VehicleSettingsState
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.theme.MaodouColors

@Composable
private fun ColumnScope.VehicleSettingsSection(
    state: GeneralSettingsFeatureUiState,
    onAction: (GeneralSettingsFeatureAction) -> Unit,
    rollbackReasonCode: String,
) {
    // The VIN is trimmed and uppercased before use, so a null, empty or whitespace-only selection
    // all lead to the vehicle prompt below.
    val selectedVin = state.selectedVin?.trim()?.uppercase().orEmpty()
    if (selectedVin.isBlank()) {
        MaodouText(
            text = "请先选择要设置的车辆",
            color = MaodouColors.settingsSecondaryText,
            fontSize = 13.sp,
        )
        SettingsActionButton(
            text = "选择车辆",
            onClick = remember(onAction) { { onAction(GeneralSettingsFeatureAction.SelectVehicle) } },
        )
        // Returning early means no toggles or status rows render until a vehicle is chosen.
        return
    }
    // A blank vehicle name is treated like a missing one, so only the VIN is shown.
    val displayName = state.vehicleName?.takeIf { it.isNotBlank() }
    MaodouText(
        text = displayName?.let { "$it · $selectedVin" } ?: selectedVin,
        color = MaodouColors.settingsSecondaryText,
        fontSize = 13.sp,
        lineHeight = 18.sp,
        maxLines = 2,
    )

    // The snapshot is null whenever the state holds no settings, and the toggles then fall back to
    // their defaults.
    val snapshot = state.vehicleSettings.snapshotOrNull()
    val presentation = vehicleSettingsPresentation(state.vehicleSettings, rollbackReasonCode)
    val isLoading = presentation == VehicleSettingsPresentation.LOADING
    val isSaving = presentation == VehicleSettingsPresentation.SAVING
    val isLoadFailed = presentation == VehicleSettingsPresentation.LOAD_FAILED
    val isAuthorizationFailed = presentation == VehicleSettingsPresentation.AUTHORIZATION_FAILED
    val isRolledBack = presentation == VehicleSettingsPresentation.UPDATE_ROLLED_BACK
    val rollbackState = state.vehicleSettings as? VehicleSettingsState.Error
    // This is true only for an Error state whose canRetryUpdate is true. It separates a rollback
    // the user may retry by toggling again from one that needs a full reload.
    val requestedRollbackRetry = rollbackState?.canRetryUpdate == true
    // Toggles are editable when settings are ready, or after a rollback that still allows retrying the update.
    val canEdit = state.vehicleAuthorizationAvailable &&
        snapshot != null &&
        (
            presentation == VehicleSettingsPresentation.READY ||
                (isRolledBack && requestedRollbackRetry)
        )
    // With no snapshot, ETC shows as on while the other two toggles show as off.
    val hasEtc = snapshot?.hasEtc ?: true
    SettingsToggleRow(
        title = "是否有 ETC",
        subtitle = "开启后高速费按95折估算",
        checked = hasEtc,
        enabled = canEdit,
        loading = isLoading,
        onCheckedChange = remember(onAction) {
            { checked ->
                onAction(
                    GeneralSettingsFeatureAction.SetVehicleSetting(
                        field = ServerSettingField.HAS_ETC,
                        value = checked,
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
                        value = checked,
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
                        value = checked,
                    ),
                )
            }
        },
    )

    // The first matching branch wins. Each flag comes from the same presentation value, so at most
    // one is true.
    when {
        isLoading -> SettingsStatus("正在读取车辆设置…")
        // While saving, no status line or button is shown.
        isSaving -> Unit
        isAuthorizationFailed -> {
            SettingsStatus("车辆授权状态已变化，请在授权管理中重新确认")
            SettingsActionButton(
                text = "授权管理",
                onClick = remember(onAction) {
                    { onAction(GeneralSettingsFeatureAction.OpenVehicleManagement) }
                },
            )
        }
        isLoadFailed -> {
            SettingsStatus("车辆设置加载失败，请重试")
            SettingsActionButton(
                text = "重试",
                onClick = remember(onAction) {
                    { onAction(GeneralSettingsFeatureAction.RefreshVehicleSettings) }
                },
            )
        }
        // A rollback that allows retrying shows no message here, because the toggles stay editable
        // instead.
        isRolledBack && !requestedRollbackRetry -> {
            SettingsStatus("车辆设置更新失败，请重新读取")
            SettingsActionButton(
                text = "重试",
                onClick = remember(onAction) {
                    { onAction(GeneralSettingsFeatureAction.RefreshVehicleSettings) }
                },
            )
        }
    }
}

/**
 * This section shows the two push-notification toggles and the permission status. A retry row
 * appears only when some notification sync has failed.
 */
@Composable
private fun NotificationSettingsSection(
    state: GeneralSettingsFeatureUiState,
    owner: PushNotificationPreferencesOwner,
    onAction: (GeneralSettingsFeatureAction) -> Unit,
) {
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
        if (state.notificationFailures.isNotEmpty()) {
            // The lambda is keyed on owner as well as onAction, so a retry always refreshes the
            // current owner's settings.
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
