/*
 * Immutable view of the OBD session: phase, status code, found devices, selection, latest readings
 * and which metrics are supported.
 */
package com.telnovel.tesla.data.obd

data class ObdState(
    val phase: ObdPhase = ObdPhase.IDLE,
    val statusCode: String = "initial",
    val devices: List<ObdDevice> = emptyList(),
    val selectedDevice: ObdDevice? = null,
    val snapshot: ObdSnapshot = ObdSnapshot(),
    val speedSupported: Boolean = false,
    val rpmSupported: Boolean = false,
    val connectionBrand: String? = null
)
