/*
 * Tracks startup state for a planned route: waypoint refinements cached per target, and an anchor
 * from one startup backtrack retry. retryStartBacktrack checks a backtrack and installs its
 * anchor. correctedOrigin then returns that anchor on later fixes until the vehicle drifts too
 * far, which clears it. The retry flag is never reset here, so only one retry per instance can
 * succeed.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.CoordinateSystem
import com.telnovel.tesla.model.CoordinateTransforms
import com.telnovel.tesla.model.MapCoordinate

/**
 * Allows one startup backtrack retry and keeps the anchor it produced while the
 * current fix stays close to it.
 */
internal class DashboardRouteStartupState {
    /**
     * Looked up by target list equality; an unknown target gives an empty list.
     */
    private val refinements = mutableMapOf<List<MapCoordinate>, List<MapCoordinate>>()
    private var anchor: MapCoordinate? = null
    private var anchorLocation: MapCoordinate? = null
    private var retriedStartBacktrack = false
    var gpsRecoveryVersion = 0L

    fun waypoints(target: List<MapCoordinate>) = refinements[target].orEmpty()

    fun retainWaypoints(target: List<MapCoordinate>, points: List<MapCoordinate>) {
        refinements[target] = points.toList()
    }

    /**
     * Any failed check clears both anchor fields, so later calls return null.
     */
    fun correctedOrigin(location: MapCoordinate): MapCoordinate? {
        val savedAnchor = anchor ?: return null
        val anchorFix = anchorLocation ?: return null
        // Only the 80 m anchor test uses the GCJ-02 conversion; the 20 m test compares the raw
        // location with the raw fix recorded with the anchor.
        val currentFix = CoordinateTransforms
            .convert(location, CoordinateSystem.GCJ02)
            .takeIf {
                location.isValid &&
                    savedAnchor.isValid &&
                    !(routeDistance(anchorFix, location) > 20.0) &&
                    !(routeDistance(it, savedAnchor) > 80.0)
            }
        if (currentFix == null) {
            anchor = null
            anchorLocation = null
            return null
        }
        return savedAnchor
    }

    fun retryStartBacktrack(
        backtrack: RouteStartBacktrack?,
        plannedLocation: MapCoordinate?,
        location: MapCoordinate
    ): Boolean {
        // Advance must be 15–60 m and reverse at least 10 m when measured forward, 15 m otherwise;
        // e.g. advance 30 and reverse 12 without measuredForward is rejected.
        if (retriedStartBacktrack || backtrack == null ||
            plannedLocation == null || !location.isValid ||
            !plannedLocation.isValid ||
            routeDistance(plannedLocation, location) > 20.0 ||
            !backtrack.advanceMeters.isFinite() ||
            backtrack.advanceMeters !in 15.0..60.0 ||
            !backtrack.reverseMeters.isFinite() ||
            backtrack.reverseMeters < if (backtrack.measuredForward) 10.0 else 15.0
        ) return false
        // The anchor is installed before validation so correctedOrigin can test it. Since
        // anchorLocation equals location, only anchor validity or the 80 m test can fail, and
        // failure leaves the retry available.
        anchor = backtrack.anchor
        anchorLocation = location
        if (correctedOrigin(location) == null) return false
        retriedStartBacktrack = true
        return true
    }
}

/**
 * E.g. versions 3 and 4 with 60 m between fixes gives true; equal versions give false at any
 * distance.
 */
internal fun dashboardSelectedRouteNeedsReplan(
    plannedLocation: MapCoordinate?,
    plannedRecoveryVersion: Long,
    location: MapCoordinate,
    recoveryVersion: Long
) = plannedLocation != null &&
    plannedRecoveryVersion != recoveryVersion &&
    routeDistance(plannedLocation, location) > 50.0
