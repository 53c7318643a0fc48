/*
 * Dashboard vehicle display options; the defaults show battery and gear, hide RPM, and leave the
 * RPM value, brand and asset names null.
 */
package com.telnovel.tesla.app

data class DashboardVehiclePresentation(
    val batteryDisplayEnabled: Boolean = true,
    val gearDisplayEnabled: Boolean = true,
    val rpmDisplayEnabled: Boolean = false,
    val engineRPM: Double? = null,
    val brandName: String? = null,
    val logoAssetName: String? = null,
    val sportDecorationAssetName: String? = null,
)
