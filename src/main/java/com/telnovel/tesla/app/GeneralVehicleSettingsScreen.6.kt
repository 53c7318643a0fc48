package com.telnovel.tesla.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnovel.tesla.data.PushNotificationPreferenceKind
import com.telnovel.tesla.data.PushNotificationPreferencesOwner
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.components.maodouGlassCard
import com.telnovel.tesla.ui.theme.MaodouColors

@Composable
private fun NotificationPermissionStatus(
    state: GeneralSettingsFeatureUiState,
    onAction: (GeneralSettingsFeatureAction) -> Unit,
) {
    // First enabled preference that the server has confirmed and that is not being saved.
    val serverOwner = when {
        // TRIP_FINISHED is checked before CHARGING_STATUS, so when both qualify, the trip
        // preference is the one passed on as the server owner.
        state.notifications.tripFinished &&
            PushNotificationPreferenceKind.TRIP_FINISHED in state.notificationConfirmed &&
            PushNotificationPreferenceKind.TRIP_FINISHED !in state.notificationSaving -> PushNotificationPreferenceKind.TRIP_FINISHED
        state.notifications.chargingStatus &&
            PushNotificationPreferenceKind.CHARGING_STATUS in state.notificationConfirmed &&
            PushNotificationPreferenceKind.CHARGING_STATUS !in state.notificationSaving -> PushNotificationPreferenceKind.CHARGING_STATUS
        else -> null
    }
    // The remediation depends on whether any enabled preference is confirmed and not saving, not
    // only on the permission state.
    when (notificationPermissionRemediation(state.notificationPermission, serverOwner != null)) {
        // With no qualifying owner, NONE renders nothing, so the system-settings shortcut appears
        // only when a confirmed preference is on.
        NotificationPermissionRemediation.NONE -> serverOwner?.let {
            SettingsActionButton(
                text = "系统通知设置",
                onClick = { onAction(GeneralSettingsFeatureAction.OpenNotificationSettings) },
            )
        }
        NotificationPermissionRemediation.REQUEST -> {
            // NOT_REQUESTED gets its own wording. Every other permission state reaching REQUEST
            // uses the "grant again" text.
            SettingsStatus(if (state.notificationPermission == NotificationPermissionUiState.NOT_REQUESTED) "系统通知权限尚未开启" else "系统通知权限未开启，可再次授权")
            // The button is disabled while a request is in flight, so repeated taps cannot start
            // overlapping permission requests.
            SettingsActionButton(
                text = if (state.notificationPermissionRequesting) "正在请求通知权限…" else "开启通知权限",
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
    val saving = kind in state.notificationSaving
    // The toggle stays locked until the server has confirmed this kind and while a save is
    // pending, so only one change per kind is sent at a time.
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
