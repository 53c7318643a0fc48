/*
 * Carries one vehicle's battery snapshot: name-keyed raw and derived values, per-key update times,
 * calibration details, timestamps and a stale flag.
 */
package com.telnovel.tesla.model

import java.time.Instant

data class BatteryStatus(
    val vin: String,
    val vehicleName: String?,
    val values: Map<String, Any?>,
    val fieldUpdatedAt: Map<String, Instant?>,
    val derivedValues: Map<String, Any?>,
    val calibrationId: String?,
    val calibratedAt: Instant?,
    val updatedAt: Instant?,
    val serverTime: Instant?,
    val stale: Boolean
)
