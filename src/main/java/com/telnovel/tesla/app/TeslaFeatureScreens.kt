/*
 * Builds the vehicle picker screen, the shared layout pieces used by feature screens, and a
 * conversion from app UI state to a capability context. VehiclePickerFeatureScreen reads
 * AppUiState and VehiclePickerUiState and lists each vehicle as a TeslaFeatureCard inside
 * TeslaFeatureScaffold. A tap only stores the option locally, and a switch is sent through
 * onAction only after the user confirms in a dialog. The scaffold provides the back-button title
 * bar and a scrolling column, which the card, hint, error and loading helpers fill.
 * toCapabilityContext copies account and membership fields into TeslaCapabilityContext, mapping
 * each status enum to its capability counterpart.
 */
package com.telnovel.tesla.app

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telnovel.tesla.auth.CapabilityAccountState
import com.telnovel.tesla.auth.CapabilityMembershipState
import com.telnovel.tesla.auth.TeslaCapabilityContext
import com.telnovel.tesla.model.AccountStatus
import com.telnovel.tesla.model.MembershipState
import com.telnovel.tesla.ui.components.MaodouBackButton
import com.telnovel.tesla.ui.components.MaodouGlassCard
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.parity.IosAlertDialog
import com.telnovel.tesla.ui.theme.MaodouColors

@Composable
internal fun VehiclePickerFeatureScreen(
    appState: AppUiState,
    pickerState: VehiclePickerUiState,
    onBack: () -> Unit,
    onAction: (VehiclePickerAction) -> Unit,
) {
    // Holds the option the user tapped, and a non-null value shows the confirmation dialog. It
    // survives recomposition but belongs only to this composition, so leaving the screen drops a
    // pending choice.
    var selected by remember { mutableStateOf<TeslaVehicleOption?>(null) }
    // A load, a switch in progress or an account disconnect blocks both tapping a card and
    // confirming the dialog, so a second switch cannot start from this screen while one is
    // running.
    val busy = pickerState.loading || pickerState.switchingVin != null || appState.accountDisconnecting
    TeslaFeatureScaffold("选择车辆", onBack) {
        // The spinner appears only when nothing is listed yet. During a reload with vehicles
        // present, the cards stay visible and are disabled through busy.
        if (pickerState.loading && pickerState.vehicles.isEmpty()) TeslaFeatureLoading("正在加载账号车辆…")
        pickerState.errorMessage?.let {
            TeslaFeatureError(it)
            // The retry path sends Refresh to the caller.
            OutlinedButton(onClick = { onAction(VehiclePickerAction.Refresh) }) {}
        }
        // The empty-state hint needs loading finished and no error, so it never shows together
        // with the spinner or the error text.
        if (!pickerState.loading && pickerState.vehicles.isEmpty() && pickerState.errorMessage == null) {
            TeslaFeatureHint("账号下暂无可选车辆。车辆列表必须来自已授权账号，不能从外部 VIN 自动切换。")
        }
        pickerState.vehicles.forEach { option ->
            val isCurrent = option.vin == appState.account.selectedVin
            val isSwitching = option.vin == pickerState.switchingVin
            // For example, a selectable vehicle whose VIN equals selectedVin is still disabled,
            // and every card is disabled while busy is true.
            val enabled = option.selectable && !isCurrent && !busy
            TeslaFeatureCard(Modifier.clickable(enabled = enabled) { selected = option }) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        MaodouText(option.displayName, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                        // Falls back to the VIN when the model name is null.
                        MaodouText(option.modelName ?: option.vin, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        option.onlineState?.let { MaodouText(it, fontSize = 12.sp) }
                        option.unavailableReason?.let { TeslaFeatureHint(it) }
                    }
                    when {
                        // Switching is checked before current, so a VIN that is both the switch
                        // target and the selected one shows the spinner.
                        isSwitching -> CircularProgressIndicator(color = MaodouColors.primaryText)
                        isCurrent -> MaodouText("当前", color = MaterialTheme.colorScheme.primary)
                        else -> MaodouText("选择")
                    }
                }
            }
        }
    }
    // The dialog captures the option, so confirming sends that option's VIN even though selected
    // is cleared first in the same click.
    selected?.let { option ->
        IosAlertDialog(
            onDismissRequest = { selected = null },
            title = { MaodouText("切换到 ${option.displayName}？") },
            text = { MaodouText("切换后所有车辆数据、BLE 会话和远程控制都将使用 VIN ${option.vin}。") },
            confirmButton = {
                TextButton(
                    onClick = { selected = null; onAction(VehiclePickerAction.ConfirmSwitch(option.vin)) },
                    // The vehicle must still be listed and selectable when confirming.
                    enabled = !busy && pickerState.vehicles.any { it.vin == option.vin && it.selectable },
                ) {}
            },
            dismissButton = { TextButton(onClick = { selected = null }) {} },
        )
    }
}

@Composable
internal fun TeslaFeatureScaffold(title: String, onBack: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // The same scroll state goes to the edge layout and to the column, so both see one scroll
    // offset.
    val scroll = rememberScrollState()
    // imePadding keeps content above the on-screen keyboard. Inside, topPadding is applied before
    // the 20dp inset, so the content starts below the navigation bar.
    MaodouScrollEdgeLayout(
        modifier = Modifier.imePadding(),
        scrollState = scroll,
        navigationBar = {
            Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 18.dp), verticalAlignment = Alignment.CenterVertically) {
                MaodouBackButton(onClick = onBack)
                MaodouText(title, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
            }
        },
    ) { topPadding ->
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(scroll).padding(top = topPadding).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            content = content,
        )
    }
}

@Composable
internal fun TeslaFeatureCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // fillMaxWidth is appended to the caller's modifier, so a clickable passed in, as the picker
    // does, covers the full card width.
    MaodouGlassCard(modifier = modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp)) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp), content = content)
    }
}

@Composable internal fun TeslaFeatureHint(text: String) = MaodouText(text, color = MaterialTheme.colorScheme.onSurfaceVariant, lineHeight = 21.sp)
@Composable internal fun TeslaFeatureError(text: String) = MaodouText(text, color = MaterialTheme.colorScheme.error, lineHeight = 21.sp)
@Composable internal fun TeslaFeatureLoading(text: String) = Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
    CircularProgressIndicator(color = MaodouColors.primaryText); MaodouText(text)
}

/**
 * identityReady is true only when teslaSubject has non-blank text, so null, empty or
 * whitespace-only values give false. The other account fields are copied unchanged.
 */
internal fun AppUiState.toCapabilityContext(): TeslaCapabilityContext = TeslaCapabilityContext(
    accountState = when (account.status) {
        // DISCONNECTED and AUTHORIZATION_REQUIRED both map to the same DISCONNECTED capability
        // state. This when has no else branch, so it must name every AccountStatus value.
        AccountStatus.DISCONNECTED, AccountStatus.AUTHORIZATION_REQUIRED -> CapabilityAccountState.DISCONNECTED
        AccountStatus.NEEDS_REAUTHORIZATION -> CapabilityAccountState.NEEDS_REAUTHORIZATION
        AccountStatus.CONFIGURATION_PENDING -> CapabilityAccountState.CONFIGURATION_PENDING
        AccountStatus.CONNECTED -> CapabilityAccountState.CONNECTED
        AccountStatus.FAILED -> CapabilityAccountState.FAILED
    },
    identityReady = !account.teslaSubject.isNullOrBlank(),
    requiresDeviceAuthorization = account.requiresDeviceAuthorization,
    selectedVin = account.selectedVin,
    grantedScopes = account.grantedScopes,
    membershipState = when (membership.state) {
        // Each membership state maps one-to-one by name. As with the account mapping, there is no
        // else branch.
        MembershipState.UNKNOWN -> CapabilityMembershipState.UNKNOWN
        MembershipState.TRIAL -> CapabilityMembershipState.TRIAL
        MembershipState.ACTIVE -> CapabilityMembershipState.ACTIVE
        MembershipState.EXPIRED -> CapabilityMembershipState.EXPIRED
        MembershipState.REQUIRED -> CapabilityMembershipState.REQUIRED
    },
)
