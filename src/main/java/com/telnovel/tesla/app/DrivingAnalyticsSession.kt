/*
 * Holds at most one driving analytics identifier at a time, guarded by synchronized methods. Two
 * pure predicates decide whether the home screen should run analytics and whether the host may
 * keep a session.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.PresentationSource
import java.util.UUID

internal class DrivingAnalyticsSession(
    private val newIdentifier: () -> String = { UUID.randomUUID().toString() },
) {
    private var identifier: String? = null

    @Synchronized
    fun activate(): String? {
        // While an identifier is held this returns null, so a caller gets a fresh identifier only
        // on the first activate after end.
        if (identifier != null) return null
        return newIdentifier().also { identifier = it }
    }

    @Synchronized
    fun end() {
        identifier = null
    }
}

internal fun homeDrivingAnalyticsActive(
    landscape: Boolean,
    homeVisible: Boolean,
    accountRestored: Boolean,
    member: Boolean,
    entryState: HomeVehicleEntryState,
    source: PresentationSource,
): Boolean = landscape &&
    homeVisible &&
    accountRestored &&
    member &&
    entryState == HomeVehicleEntryState.READY_TO_DRIVE &&
    source == PresentationSource.LIVE

internal fun retainDrivingAnalyticsSession(
    hostRequested: Boolean,
    accountRestored: Boolean,
    accountAuthorized: Boolean,
    member: Boolean,
): Boolean = hostRequested && accountRestored && accountAuthorized && member
