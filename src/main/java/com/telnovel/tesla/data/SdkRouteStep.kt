/*
 * One route step: meters, instruction, maneuver type, optional seconds and icon.
 */
package com.telnovel.tesla.data

internal data class SdkRouteStep(
    val meters: Double,
    val instruction: String,
    val maneuverType: String,
    val seconds: Double? = null,
    val iconName: String? = null,
)
