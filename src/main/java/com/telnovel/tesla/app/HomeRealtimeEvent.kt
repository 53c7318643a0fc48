/*
 * Defines the results that decoding one realtime message can produce. A single message may yield
 * more than one result, such as a snapshot request followed by the change itself.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.data.TeslaDashboardMediaObservation
import com.telnovel.tesla.model.BatteryStatus
import com.telnovel.tesla.model.FleetGearObservation

internal sealed interface HomeRealtimeEvent {
    data object Ready : HomeRealtimeEvent
    data object Ignored : HomeRealtimeEvent
    data object AuthorizationInvalid : HomeRealtimeEvent
    data object SnapshotRequired : HomeRealtimeEvent
    /**
     * Carries the changed field name. The optional decoded parts default to empty maps or null
     * when the message holds nothing for them.
     */
    data class VehicleChanged(
        val field: String,
        val hasBattery: Boolean,
        val signalPatch: Map<String, Boolean?> = emptyMap(),
        val batteryStatus: BatteryStatus? = null,
        val presentationPatch: Map<String, Any?> = emptyMap(),
        val fleetGear: FleetGearObservation? = null,
        val fleetMedia: TeslaDashboardMediaObservation? = null
    ) : HomeRealtimeEvent
    data object ChargingChanged : HomeRealtimeEvent
}
