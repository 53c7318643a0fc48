/*
 * Decides whether total mileage may be shown, then grades it into a badge level and a milestone
 * caption. resolveTripTotalMileageKilometers returns the catalog odometer only for a connected,
 * authorized account whose selected VIN matches the catalog. The other two functions bucket that
 * distance by ascending thresholds.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.AccountSnapshot
import com.telnovel.tesla.model.AccountStatus
import com.telnovel.tesla.model.VehicleControlCatalog
import java.util.Locale

internal fun resolveTripTotalMileageKilometers(
    account: AccountSnapshot,
    catalog: VehicleControlCatalog?,
): Double? {
    val selectedVin = account.selectedVin?.takeIf { it.isNotBlank() } ?: return null
    // If any check fails, the mileage is hidden. The VIN check ignores case, and a passing account
    // can still return a null odometer.
    if (
        account.status != AccountStatus.CONNECTED ||
        account.requiresDeviceAuthorization ||
        "vehicle_device_data" !in account.grantedScopes ||
        catalog == null ||
        !catalog.vin.equals(selectedVin, ignoreCase = true)
    ) {
        return null
    }
    return catalog.odometerKilometers
}

/**
 * A null, non-finite or under-100 km value gives no badge. Example: 1,200 km reaches the 1,000
 * bucket, level 3.
 */
internal fun tripMileageBadgeLevel(kilometers: Double?): Int? {
    val value = kilometers
        ?.takeIf { it.isFinite() && it >= 100.0 }
        ?: return null
    return when {
        value >= 80_000.0 -> 9
        value >= 40_000.0 -> 8
        value >= 20_000.0 -> 7
        value >= 10_000.0 -> 6
        value >= 5_000.0 -> 5
        value >= 3_000.0 -> 4
        value >= 1_000.0 -> 3
        value >= 500.0 -> 2
        else -> 1
    }
}

internal fun tripMileageMilestoneText(
    kilometers: Double?,
    locale: Locale = Locale.getDefault(),
): String {
    // A null, non-finite or negative value gives an empty caption, while exactly zero has its own
    // caption.
    val value = kilometers?.takeIf { it.isFinite() && it >= 0.0 } ?: return ""
    val earthCircumferenceKilometers = 40_075.017
    return when {
        value == 0.0 -> "准备出发，第一公里等你"
        value < 100.0 -> "第一段路，已经留下足迹"
        value < 500.0 -> "每一次启程，都算数"
        value < 1_000.0 -> "熟悉的路，也值得记录"
        value < 3_000.0 -> "走过千里，风景正好"
        value < 5_000.0 -> "一路同行，渐入佳境"
        value < 10_000.0 -> "万里之行，始于每次出发"
        value < 20_000.0 -> "脚下的路，已经连成远方"
        value < 40_000.0 -> "正在驶向更远的风景"
        else -> {
            // Example: 80,150.034 km gives a ratio of 2.0, shown as "2.00". From 10 laps up, one
            // decimal is used, and the locale sets the decimal separator.
            val ratio = value / earthCircumferenceKilometers
            val pattern = if (ratio < 10.0) "%.2f" else "%.1f"
            "相当于绕地球赤道 ${pattern.format(locale, ratio)} 圈"
        }
    }
}
