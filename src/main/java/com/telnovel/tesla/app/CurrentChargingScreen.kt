package com.telnovel.tesla.app

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.dp
import com.telnovel.tesla.model.AccountSnapshot
import com.telnovel.tesla.model.AccountStatus
import com.telnovel.tesla.model.MembershipSnapshot
import com.telnovel.tesla.model.MembershipState
import com.telnovel.tesla.model.SpeedUnitPreference
import com.telnovel.tesla.ui.theme.MaodouColors

/**
 * Miles per kilometre, so 100 km converts to about 62.1 mi.
 */
private const val CurrentChargingKilometersToMiles = 0.621_371_192_2

private val CurrentChargingCardShape = RoundedCornerShape(24.dp)

private val CurrentChargingMuted = MaodouColors.primaryText.copy(alpha = 0.58f)

private val CurrentChargingBorder = MaodouColors.primaryText.copy(alpha = 0.10f)

private val CurrentChargingGrid = MaodouColors.primaryText.copy(alpha = 0.08f)

internal fun currentChargingAccessPresentation(
    state: CurrentChargingAccessState,
): CurrentChargingAccessPresentation = when (state) {
    // The available state carries no prompt text.
    CurrentChargingAccessState.AVAILABLE -> CurrentChargingAccessPresentation(
        title = "",
        message = "",
        actionText = "",
    )
    CurrentChargingAccessState.AUTHORIZATION_REQUIRED -> CurrentChargingAccessPresentation(
        title = "需要 Tesla 授权",
        message = "请在授权管理中连接账号、选择车辆，并授予车辆数据与充电权限。",
        actionText = "授权管理",
    )
    CurrentChargingAccessState.MEMBERSHIP_REQUIRED -> CurrentChargingAccessPresentation(
        title = "会员权益已到期",
        message = "恢复会员权益后，才能继续查看实时充电数据。",
        actionText = "恢复会员",
    )
    CurrentChargingAccessState.MEMBERSHIP_LOADING -> CurrentChargingAccessPresentation(
        title = "正在确认会员状态",
        message = "会员状态尚未完成校验，暂不展示车辆充电数据。",
        actionText = "查看会员",
    )
}

internal fun currentChargingAccessState(
    account: AccountSnapshot,
    membership: MembershipSnapshot,
): CurrentChargingAccessState {
    // UNKNOWN is checked first so that an unverified membership shows the loading prompt instead
    // of being treated as expired.
    if (membership.state == MembershipState.UNKNOWN) {
        return CurrentChargingAccessState.MEMBERSHIP_LOADING
    }
    // Only ACTIVE and TRIAL pass. Membership is checked before the account, so a lapsed member
    // without authorization sees the membership prompt first.
    if (membership.state !in setOf(MembershipState.ACTIVE, MembershipState.TRIAL)) {
        return CurrentChargingAccessState.MEMBERSHIP_REQUIRED
    }
    // Every condition must hold, including both granted scopes. A missing subject, a missing VIN,
    // or either scope absent falls back to AUTHORIZATION_REQUIRED.
    return if (
        account.status == AccountStatus.CONNECTED &&
        !account.requiresDeviceAuthorization &&
        !account.teslaSubject.isNullOrBlank() &&
        !account.selectedVin.isNullOrBlank() &&
        "vehicle_device_data" in account.grantedScopes &&
        "vehicle_charging_cmds" in account.grantedScopes
    ) CurrentChargingAccessState.AVAILABLE
    else CurrentChargingAccessState.AUTHORIZATION_REQUIRED
}

@Composable
fun CurrentChargingScreen(
    state: LiveChargingUiState,
    accessState: CurrentChargingAccessState,
    speedUnit: SpeedUnitPreference,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
    onRetry: () -> Unit,
    onSaveUnitPrice: (String, Double) -> Unit,
    onOpenLocation: (String) -> Unit,
    onOpenDetails: (String) -> Unit,
    onOpenAuthorization: () -> Unit,
    onOpenMembership: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val status = state.status
    val session = status?.session
    val haptic = LocalHapticFeedback.current

    // Plays a click haptic before running the action.
    fun perform(action: () -> Unit) {
        haptic.performHapticFeedback(HapticFeedbackType.ContextClick)
        action()
    }

    // Keyed on the session's eventId, so switching to another session resets visibility. It can
    // start visible only when a session exists.
    val priceEditorVisible = rememberSaveable(session?.eventId) {
        mutableStateOf(state.priceEditorInitiallyVisible && session != null)
    }
    val scrollState = rememberScrollState()
    MaodouScrollEdgeLayout(
        modifier = modifier.fillMaxSize().navigationBarsPadding(),
        scrollState = scrollState,
        navigationBar = {
            CurrentChargingNavigationBar(
                loading = state.phase == ChargingContentPhase.LOADING,
                onBack = remember(haptic, onBack) { { perform(onBack) } },
                onRefresh = remember(haptic, onRefresh) { { perform(onRefresh) } },
            )
        },
        content = { contentPadding ->
            CurrentChargingContent(
                scrollState = scrollState,
                state = state,
                session = session,
                accessState = accessState,
                haptic = haptic,
                onOpenAuthorization = onOpenAuthorization,
                onOpenMembership = onOpenMembership,
                onRetry = onRetry,
                onRefresh = onRefresh,
                speedUnit = speedUnit,
                priceEditorVisible = priceEditorVisible,
                onOpenLocation = onOpenLocation,
                onOpenDetails = onOpenDetails,
                bottomSpacing = contentPadding,
            )
        },
    )
    // The editor needs a session to bind to, so it is skipped whenever session is null, even if
    // visibility is still true.
    if (priceEditorVisible.value && session != null) {
        ChargingUnitPriceEditor(
            event = session,
            saveState = state.priceSaveState,
            errorMessage = state.priceSaveError,
            onDismiss = remember(priceEditorVisible) { { priceEditorVisible.value = false } },
            onSave = remember(session, onSaveUnitPrice) {
                { price -> onSaveUnitPrice(session.eventId, price) }
            },
        )
    }
}
