/*
 * Carries a decoded settings snapshot with its VIN, default flag, optional update time and
 * trip-recording confirmation.
 */
package com.telnovel.tesla.network

import com.telnovel.tesla.model.VehicleSettingsSnapshot
import java.time.Instant

data class VehicleSettingsPayload(
    val vin: String,
    val settings: VehicleSettingsSnapshot,
    val isDefault: Boolean,
    val updatedAt: Instant?,
    val tripRecordingConfirmed: Boolean,
)
