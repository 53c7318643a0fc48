package com.telnovel.tesla.app

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.telnovel.tesla.R
import com.telnovel.tesla.ui.parity.IosGlassCard
import com.telnovel.tesla.ui.parity.IosSettingsRow

private fun newFlagState(): MutableState<Boolean> = mutableStateOf(false)

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Starts as null, meaning no value yet; read() returns null until one is written.
 */
private fun <T : Any> newNullableValueState(): MutableState<T?> = mutableStateOf(null)

private fun <T : Any> MutableState<T?>.read(): T? = value

@Composable
private fun NavigationBarSection(
    onAction: (GeneralSettingsFeatureAction) -> Unit,
) {
    // remember(onAction) keeps the same click lambda across recompositions until onAction changes.
    val onClickBack = remember(onAction) {
        { onAction(GeneralSettingsFeatureAction.Back) }
    }
    GeneralSettingsNavigationBar(onClickBack)
}

@Composable
private fun SettingsColumn(
    scrollState: ScrollState,
    state: GeneralSettingsFeatureUiState,
    onAction: (GeneralSettingsFeatureAction) -> Unit,
    vehicleLabelState: MutableState<String?>,
    headerInset: Dp,
) {
    // verticalScroll comes before the paddings, so headerInset, the navigation-bar inset and the
    // 20/32dp margins all scroll with the content rather than staying fixed.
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
            // Falls back to the generic signed-in label when maskedPhone is null or only
            // whitespace.
            val accountDisplay = state.maskedPhone?.takeIf(String::isNotBlank)
                ?: stringResource(R.string.owner_account_signed_in)
            // Other Vehicle 模式：账号标识行独立置于分组卡之外；
            // 常规模式：保持在分组卡内。
            if (state.isOtherVehicle) {
                OtherVehicleOwnerAccountHeader(
                    maskedPhone = accountDisplay,
                    modifier = Modifier.padding(horizontal = 16.dp),
                )
            } else {
                IosGlassCard(modifier = Modifier.padding(horizontal = 16.dp)) {
                    AccountHeaderCard(maskedPhone = accountDisplay, onAction = onAction)
                }
            }
        }
        // A cached VIN keeps the vehicle section visible even when authorization is not currently
        // available.
        if (state.vehicleAuthorizationAvailable || state.vehicleSettings.cachedVinOrNull() != null) {
            VehicleSettingsSection(
                state,
                vehicleLabelState.read(),
                onAction,
            )
        }
        // The notification section is shown only when an owner is present and receives that
        // non-null owner.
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
                // While logout is in progress the button shows the progress label and is disabled,
                // so repeated taps cannot send more Logout actions.
                SettingsActionButton(
                    label = stringResource(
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
                // The failure message sits under the button and shows only while phoneLogoutError
                // is set.
                if (state.phoneLogoutError) {
                    SettingsStatus(stringResource(R.string.owner_logout_failed))
                }
            }
        }
    }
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
