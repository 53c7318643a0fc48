package com.telnovel.tesla.app

import com.telnovel.tesla.vehiclelab.LabChargingState
import java.time.Instant

/**
 * Every field has a default, so an empty summary can be built with no arguments.
 */
internal data class HomeVehicleSummaryPresentation(
    val batteryPercent: Int? = null,
    val chargeLimitPercent: Double? = null,
    val energyText: String? = null,
    val canToggleEnergy: Boolean = false,
    val chargingState: LabChargingState = LabChargingState.UNKNOWN,
    val chargingPowerKilowatts: Float? = null,
    val chargingEstimatedEndAt: Instant? = null,
    val statusText: String? = null,
) {
    /**
     * STARTING counts as charging too; UNKNOWN and COMPLETE do not.
     */
    val charging: Boolean
        get() = chargingState == LabChargingState.CHARGING ||
            chargingState == LabChargingState.STARTING

    val chargingComplete: Boolean
        get() = chargingState == LabChargingState.COMPLETE
}
