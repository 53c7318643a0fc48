/*
 * Identifies a captured frame; the snapshot cache reuses it only when every field, defaults
 * included, compares equal.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.vehiclelab.LabChargingState

internal data class HomeVehicleSnapshotKey(
    val environment: String,
    val vin: String?,
    val modelId: String,
    val paintColorArgb: Long,
    val appearanceRevision: Int,
    val chargingState: LabChargingState,
    val controlsSignature: String = "",
    val landscape: Boolean = false,
)
