/*
 * Tracks gear readings for one automatic dashboard entry, tied to the vehicle session generation
 * that started it. observe accepts only snapshots from that session that have a live gear and a
 * fleet gear observed after the last one. It sets a pending-parking flag on P and clears it on D
 * or R while membership is active. shouldCancel feeds the snapshot through observe and reports
 * that flag.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.FleetGearObservation
import com.telnovel.tesla.model.ThemeDataSnapshot
import java.time.Instant

internal class HomeDashboardAutomaticEntry(
    val dashboard: AppRoute.DashboardRun,
    val owner: HomeControlOwner,
    val sessionGeneration: String,
    initialGear: FleetGearObservation,
) {
    private var lastObservation = initialGear
    /**
     * Fixed from the first gear at construction; later readings don't change it.
     */
    val reverse = initialGear.gear == "R"
    private var parkingPending = false

    fun observe(snapshot: ThemeDataSnapshot, membershipActive: Boolean, now: Instant) {
        if (snapshot.vehicleSessionGeneration != sessionGeneration) {
            return
        }
        val liveGear = homeDashboardLiveGear(snapshot, now) ?: return
        val observation = snapshot.fleetGear?.takeIf {
            // Stale or repeated observations are dropped, so each reading is counted once.
            it.observedAt.isAfter(lastObservation.observedAt)
        } ?: return
        lastObservation = observation
        when (liveGear) {
            "P" -> parkingPending = true
            "D", "R" -> if (membershipActive) parkingPending = false
            else -> Unit
        }
    }

    fun shouldCancel(snapshot: ThemeDataSnapshot, membershipActive: Boolean, now: Instant): Boolean {
        if (
            snapshot.vehicleSessionGeneration != sessionGeneration ||
            homeDashboardLiveGear(snapshot, now) == null
        ) {
            return false
        }
        observe(snapshot, membershipActive, now)
        return parkingPending
    }
}
