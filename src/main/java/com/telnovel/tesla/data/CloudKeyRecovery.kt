/*
 * Picks the vehicle a connected account uses for its cloud key, derives that vehicle's recovery
 * status, turns a status into an action label, and checks whether an address is an accepted Tesla
 * HTTPS key link. cloudKeyRecoveryStatus returns null whenever cloudKeyVehicle finds no eligible
 * vehicle.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.AccountRepositorySnapshot
import com.telnovel.tesla.model.AccountStatus
import com.telnovel.tesla.model.AccountVehicleSnapshot
import java.net.URI
import java.util.Locale

internal val CloudKeyRetryDelays = listOf(2_000L, 5_000L, 10_000L)
private const val CloudKeyCheckFailed = "查询车辆状态失败，请重试"

internal fun AccountRepositorySnapshot.cloudKeyVehicle(): AccountVehicleSnapshot? {
    if (account.status != AccountStatus.CONNECTED || account.requiresDeviceAuthorization) return null
    // A blank selection falls back to the only vehicle when exactly one exists; with several
    // vehicles and no selection, the lookup below has no VIN to match.
    val selectedVin = account.selectedVin?.takeIf(String::isNotBlank) ?: vehicles.singleOrNull()?.vin
    return vehicles.firstOrNull { it.vin == selectedVin }
}

internal fun AccountRepositorySnapshot.cloudKeyRecoveryStatus(): String? {
    val vehicleStatus = (cloudKeyVehicle() ?: return null).telemetryStatus?.trim()
    // A blank vehicle status uses the snapshot-wide value: vehicle " " with snapshot "active"
    // gives "active", while vehicle "x" gives "x".
    val status = vehicleStatus?.ifEmpty { null } ?: telemetryStatus
    // Other statuses fall back to the vehicle's own reported value.
    return if (status == "pairing_required" || status == "active") status else vehicleStatus
}

internal fun cloudKeyActionTitle(status: String?, recovering: Boolean): String = when {
    recovering -> "刷新配置状态"
    status == "pairing_required" -> "添加云端钥匙"
    status == "setup_required" -> "恢复数据上报"
    else -> "删除授权"
}

internal fun validTeslaCloudKeyURL(address: String): Boolean = runCatching {
    val uri = URI(address)
    // A malformed address makes URI or rawPath throw, and runCatching turns that into false.
    uri.scheme.equals("https", ignoreCase = true) && uri.host?.lowercase(Locale.ROOT) in setOf("tesla.cn", "www.tesla.cn", "tesla.com", "www.tesla.com") && uri.rawPath.startsWith("/_ak/") && uri.rawUserInfo == null && uri.port in setOf(-1, 443)
}.getOrDefault(false)
