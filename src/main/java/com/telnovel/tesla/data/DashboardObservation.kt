/*
 * Bundles the latest fleet gear and dashboard media observations with their update time, and
 * exposes the media track and retain flag directly.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.FleetGearObservation
import com.telnovel.tesla.model.MediaSnapshot
import java.time.Instant

internal data class DashboardObservation(
    val fleetGear: FleetGearObservation?,
    val mediaObservation: TeslaDashboardMediaObservation?,
    val updatedAt: Instant?
) {
    val media: MediaSnapshot? = mediaObservation?.track

    /**
     * False when there is no media observation, because only an explicit true counts.
     */
    val retainEmptyPlayingMedia: Boolean = mediaObservation?.retainEmptyPlayingMedia == true
}
