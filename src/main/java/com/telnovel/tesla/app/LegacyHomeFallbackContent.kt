/*
 * Lays out a centred fallback home column: speed over its unit, a row with gear and trip distance,
 * then one block chosen by vehicleInfoState. Each callback is wired to one control, except
 * onReconnectClick, which both Bluetooth states share. The waiting state shows only a label, with
 * no action.
 */
package com.telnovel.tesla.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telnovel.tesla.ui.components.MaodouText
import com.telnovel.tesla.ui.theme.MaodouColors

/**
 * The plain home shown when the regular home cannot start: speed, gear and distance, then the one
 * action the vehicle state calls for.
 */
@Composable
internal fun LegacyHomeFallbackContent(
    state: LegacyHomeUiState,
    onLoginClick: () -> Unit,
    onKeepDataLogin: () -> Unit,
    onFreshLogin: () -> Unit,
    onReconnectClick: () -> Unit,
    onVehicleManagementClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Null speed or gear shows "--". Speed is printed with plain toString, while unit wording
        // comes from tripSpeedUnit.
        MaodouText(state.speed?.toString() ?: "--", color = MaodouColors.primaryText, fontSize = 64.sp)
        MaodouText(tripSpeedUnit(state.speedUnit), color = MaodouColors.secondaryText)
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            MaodouText(state.gear ?: "--", color = MaodouColors.primaryText)
            // Distance is formatted together with the speed unit, so its text can follow the same
            // unit system as the speed above it.
            MaodouText(tripDistanceText(state.distanceKilometers, state.speedUnit), color = MaodouColors.primaryText)
        }
        when (state.vehicleInfoState) {
            // This is the only state that offers two logins: one that keeps data and one that
            // starts fresh.
            LegacyVehicleInfoState.ACCOUNT_AUTHORIZATION_UPDATE -> {
                MaodouText("Tesla 账号需要更新授权", color = MaodouColors.secondaryText)
                Row {
                    TextButton(onClick = onKeepDataLogin) { MaodouText("保留数据登录") }
                    TextButton(onClick = onFreshLogin) { MaodouText("重新登录") }
                }
            }
            LegacyVehicleInfoState.BLUETOOTH_OFF -> TextButton(onClick = onReconnectClick) { MaodouText("请开启蓝牙") }
            LegacyVehicleInfoState.BLUETOOTH_UNAUTHORIZED -> TextButton(onClick = onReconnectClick) { MaodouText("请授权蓝牙权限") }
            LegacyVehicleInfoState.UNBOUND -> TextButton(onClick = onLoginClick) { MaodouText("车机授权 · 解锁实时仪表盘") }
            LegacyVehicleInfoState.WAITING -> MaodouText("准备开车", color = MaodouColors.secondaryText)
            LegacyVehicleInfoState.CONNECTED -> TextButton(onClick = onVehicleManagementClick) { MaodouText("车辆管理") }
        }
    }
}
