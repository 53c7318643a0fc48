package com.telnovel.tesla.app

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import com.telnovel.tesla.ui.theme.MaodouTheme
import com.telnovel.tesla.vehicleble.BluetoothAvailability
import com.telnovel.tesla.vehicleble.VehiclePairingState

/**
 * Maps a pairing or connection code to a user-facing message. Several codes share one message, so
 * callers cannot recover the code from the text.
 */
fun pairingFailureMessage(code: String): String =
    when (code) {
        "bluetooth_unavailable" -> "蓝牙未开启，请在系统设置中开启蓝牙并授予权限。"
        "ble_connect_failed" -> "蓝牙连接失败，请靠近车辆后重试。"
        "pairing_connection_interrupted" -> "授权期间蓝牙连接中断，请重新配对、贴卡，并在车机上点击确认。"
        "ble_disconnected", "ble_disc_cancelled", "ble_disc_supervision_timeout", "ble_disc_pairing_removed",
        "ble_disc_connect_failed", "ble_disc_peripheral",
        -> "蓝牙连接已断开。"
        "ble_manual_disconnect", "manual_disconnect" -> "已断开连接。"
        "gatt_service_missing" -> "未发现车辆蓝牙服务，请确认车辆已开启蓝牙。"
        "gatt_service_discovery_failed",
        "gatt_descriptor_discovery_failed", "gatt_characteristic_discovery_failed",
        -> "蓝牙通信异常，请重新连接。"
        "pairing_write_not_supported", "pairing_write_characteristic_missing" -> "蓝牙通信异常，请重新连接后重试。"
        "tesla_vehicle_protocol_unavailable" -> "当前 Android 构建未包含 Tesla 官方车辆协议，无法完成真实配对。"
        "pairing_vehicle_not_in_park" -> "请将车辆挂入 P 挡后重新配对。"
        "pairing_valet_mode" -> "请关闭代客模式后重新配对。"
        "pairing_closures_open" -> "请关闭车辆车门后重新配对。"
        "pairing_no_permission_to_add" -> "请使用具有车主权限的卡片钥匙确认添加新钥匙。"
        "pairing_keychain_full" -> "车辆钥匙列表已满，请先在车机删除不再使用的钥匙后重新配对。"
        "pairing_already_in_progress" -> "车辆正在处理另一项配对，请稍后重新配对。"
        "pairing_vehicle_rejected" -> "车辆未接受添加钥匙请求，请重新配对。"
        "pairing_card_required" -> "车辆要求刷卡验证，请重新配对后将卡片钥匙放到读卡区。"
        "pairing_ui_ack_timeout" -> "等待车机确认已超时，请重新配对、贴卡，并在车机上点击确认。"
        "pairing_ui_denied" -> "车机拒绝了添加钥匙请求，请重新配对并在车机上允许添加。"
        "pairing_waiting_for_tap_timeout" -> "等待刷卡已超时，请重新配对并及时将卡片钥匙放到读卡区。"
        "pairing_vehicle_response_timeout" -> "未收到车辆授权结果，请重新配对、贴卡，并在车机上点击确认。"
        "pairing_waiting_vehicle_response" -> "请将卡片钥匙贴在中控台上，等待车辆确认。"
        "pairing_local_auth_not_started" -> "车辆未能启动添加钥匙确认，请靠近车辆，重新配对并贴卡。"
        "pairing_cancelled" -> "车辆取消了授权，请重新配对。"
        "pairing_transport_not_ready" -> "蓝牙连接尚未建立，请稍后重试。"
        "pairing_request_missing" -> "没有待发送的配对请求，请先开始配对。"
        "pairing_request_not_found" -> "没有待清除的配对请求。"
        "pairing_request_cleared" -> "已清除配对请求。"
        "pairing_request_empty" -> "配对信息异常，请重新开始配对。"
        "pairing_request_payload_invalid" -> "配对信息已损坏，请重新开始配对。"
        "pairing_request_build_failed" -> "生成配对请求失败，请重试。"
        "vcsec_get_status_build_failed" -> "查询车辆状态失败，请重试。"
        "pairing_request_write_failed" ->
            "配对请求发送失败，请重试。"
        "pairing_response_invalid" -> "车辆返回了无效的配对响应，请重试。"
        "pairing_not_waiting_confirmation" -> "当前不在等待确认状态。"
        "missing_vin" -> "请先选择车辆。"
        "nearby_vehicle_not_found" -> "未找到附近的车辆，请靠近车辆后重试。"
        "session_state" -> "连接会话异常，请重新连接。"
        else -> {
            // Matched by prefix and only after every exact code, so any suffix after the prefix
            // gives this same message.
            if (code.startsWith("pairing_security_sync_pending_")) {
                "蓝牙钥匙已获批准，安全会话尚未就绪，请重试连接。"
            } else {
                // Unknown codes are shown with underscores turned into spaces, e.g. "foo_bar"
                // becomes "foo bar". A code that is empty or only underscores ends up blank and
                // gets the generic message.
                code.replace('_', ' ').ifBlank { "连接暂不可用。" }
            }
        }
    }

/**
 * There is no else branch, so this compiles only while every action type is listed. A new action
 * needs a key here.
 */
private fun VehiclePairingAction.workflowKey(): String =
    when (this) {
        is VehiclePairingAction.OpenFromAuthorization -> "open-from-authorization"
        is VehiclePairingAction.AuthorizationCompleted -> "authorization-completed"
        is VehiclePairingAction.StartConnection -> "start-connection"
        is VehiclePairingAction.StartPairing -> "start-pairing"
        is VehiclePairingAction.ConfirmVehiclePairing -> "confirm-pairing"
        is VehiclePairingAction.Cancel -> "cancel"
        is VehiclePairingAction.ConfirmRemoveLocalKey -> "remove-key"
        VehiclePairingAction.RequestBluetoothPermission -> "request-permission"
        VehiclePairingAction.OpenBluetoothSettings -> "open-settings"
    }

/**
 * Only these four in-progress states count as busy. Idle and every other state return false.
 */
private fun com.telnovel.tesla.vehicleble.VehiclePairingState.isBusy(): Boolean =
    this == com.telnovel.tesla.vehicleble.VehiclePairingState.Connecting ||
        this == com.telnovel.tesla.vehicleble.VehiclePairingState.WaitingForCardKey ||
        this == com.telnovel.tesla.vehicleble.VehiclePairingState.WaitingForVehicleConfirmation ||
        this == com.telnovel.tesla.vehicleble.VehiclePairingState.Confirming

/**
 * Null is rejected. Otherwise the VIN must be exactly 17 uppercase letters or digits, excluding I,
 * O and Q. Lowercase input fails.
 */
private fun String?.isCanonicalPairingVin(): Boolean = this != null &&
    Regex("^[A-HJ-NPR-Z0-9]{17}$").matches(this)

@Preview(name = "Ready", showBackground = true)
@Composable
private fun VehiclePairingReadyPreview() {
    MaodouTheme {
        // Arguments are positional, so their order must match the parameter list of
        // VehiclePairingContent.
        VehiclePairingContent(
            "车辆 000",
            null,
            null,
            "",
            true,
            BluetoothAvailability.Ready,
            VehiclePairingState.Idle,
            null,
            false,
            {},
            {},
            {},
            {},
        )
    }
}
