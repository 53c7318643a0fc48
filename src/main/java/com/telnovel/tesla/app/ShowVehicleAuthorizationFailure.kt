/*
 * Shows a snackbar for a failed vehicle authorization. DENIED, RESTRICTED, POWERED_OFF,
 * UNSUPPORTED and TIMED_OUT each get their own message, and any other outcome gets a generic one.
 * The call suspends while the snackbar is shown.
 */
package com.telnovel.tesla.app

import androidx.compose.material3.SnackbarHostState

internal suspend fun showVehicleAuthorizationFailure(
    snackbarHostState: SnackbarHostState,
    outcome: VehicleAuthorizationContinuation,
) {
    snackbarHostState.showSnackbar(vehicleAuthorizationFailureMessage(outcome))
}

internal fun vehicleAuthorizationFailureMessage(outcome: VehicleAuthorizationContinuation): String = when (outcome) {
    VehicleAuthorizationContinuation.DENIED -> "未获得蓝牙权限，无法连接车辆"
    VehicleAuthorizationContinuation.RESTRICTED -> "蓝牙使用受限，无法连接车辆"
    VehicleAuthorizationContinuation.POWERED_OFF -> "请打开手机蓝牙后重试"
    VehicleAuthorizationContinuation.UNSUPPORTED -> "此设备不支持蓝牙连接车辆"
    VehicleAuthorizationContinuation.TIMED_OUT -> "蓝牙准备超时，请重试"
    else -> "车辆授权未完成"
}
