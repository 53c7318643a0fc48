package com.telnovel.tesla.app

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telnovel.tesla.vehicleble.BluetoothAvailability
import com.telnovel.tesla.vehicleble.VehiclePairingState

// Status panel for the current Bluetooth availability; nothing is shown when Bluetooth is ready.
@Composable private fun PairingBluetoothStatus(availability: BluetoothAvailability, onAction: (VehiclePairingAction) -> Unit, onRefresh: () -> Unit) {
    when (availability) {
        BluetoothAvailability.READY -> Unit
        BluetoothAvailability.NOT_DETERMINED -> PairingStatusPanel("需要设备和位置权限", "允许附近设备和精确位置权限后才能完整搜索车辆蓝牙。", "允许所需权限", { onAction(VehiclePairingAction.RequestBluetoothPermission) }, primary = true)
        // Sends the same permission request as NOT_DETERMINED; the text points to system settings
        // in case the system no longer shows the prompt.
        BluetoothAvailability.DENIED -> PairingStatusPanel("设备或位置权限未开启", "请允许附近设备和精确位置权限；若系统不再弹窗，请从本应用的系统设置中手动开启。", "重新请求权限", { onAction(VehiclePairingAction.RequestBluetoothPermission) }, primary = true)
        BluetoothAvailability.POWERED_OFF -> PairingStatusPanel("蓝牙已关闭", "请先在系统设置中开启蓝牙。", "打开蓝牙设置", { onAction(VehiclePairingAction.OpenBluetoothSettings) }, primary = true)
        // This is the only non-primary panel, and it re-checks through onRefresh instead of
        // sending a VehiclePairingAction.
        BluetoothAvailability.NOT_READY -> PairingStatusPanel("蓝牙正在准备", "初始化完成后即可连接。", "重新检查", onRefresh)
        // Restricted and unsupported panels get no action label or handler.
        BluetoothAvailability.RESTRICTED -> PairingStatusPanel("蓝牙访问受限", "请检查设备管理策略或家长控制。", primary = true)
        BluetoothAvailability.UNSUPPORTED -> PairingStatusPanel("设备不支持蓝牙", "当前设备无法使用车机授权。", primary = true)
    }
}

// Shown only when pairing has failed; the retry label depends on whether a key is already paired.
@Composable private fun PairingFailureStatus(state: VehiclePairingState, hasPairedKey: Boolean, canRetry: Boolean, onRetry: () -> Unit) {
    // Returning early also skips the spacer, so states other than Failed add no gap.
    if (state !is VehiclePairingState.Failed) return
    Spacer(Modifier.height(10.dp))
    // When canRetry is false no label is given, so the retry label only depends on hasPairedKey
    // when retrying is allowed.
    PairingStatusPanel("连接失败", pairingFailureMessage(state.reasonCode), actionLabel = if (canRetry) (if (hasPairedKey) "重新连接" else "重新配对") else null, onAction = onRetry, primary = true)
}
