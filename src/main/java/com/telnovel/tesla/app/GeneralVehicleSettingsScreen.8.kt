package com.telnovel.tesla.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnovel.tesla.model.PageBackgroundPreference
import com.telnovel.tesla.model.VehicleSettingsSnapshot
import com.telnovel.tesla.model.VehicleSettingsState
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.parity.IosLoadingToast
import com.telnovel.tesla.ui.parity.IosTextToast
import com.telnovel.tesla.ui.theme.MaodouColors
import com.telnovel.tesla.ui.theme.MaodouTheme

// Click handler of the iOS-style switch: haptic tick, then report the flipped value.
private fun iosSettingsSwitchToggle(
    haptic: HapticFeedback,
    onCheckedChange: (Boolean) -> Unit,
    checked: Boolean,
) {
    // The switch keeps no state of its own: it reports the negation of the checked value it was
    // given, so the caller must pass the new value back or the switch stays as it was.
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
    // Label and description are joined with a full-width comma so a screen reader reads them as
    // one phrase. The on/off state is announced separately.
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
        // Nothing has been loaded yet, so there is no earlier snapshot to fall back to.
        VehicleSettingsState.NotLoaded -> null
        is VehicleSettingsState.Loading -> previous
        is VehicleSettingsState.Ready -> value
        is VehicleSettingsState.Error -> previous
    }
}

@Preview(name = "车辆设置 iOS 对齐", widthDp = 393, heightDp = 852)
@Composable
private fun GeneralVehicleSettingsIosParityPreview() {
    MaodouTheme {
        // Default state with a no-op callback, so the preview renders without a view model.
        GeneralSettingsFeatureScreen(
            GeneralSettingsFeatureUiState(),
            PageBackgroundPreference(),
            {},
        )
    }
}
