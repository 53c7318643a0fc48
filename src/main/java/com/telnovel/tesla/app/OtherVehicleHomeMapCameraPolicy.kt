package com.telnovel.tesla.app

import com.telnovel.tesla.model.CoordinateSystem
import com.telnovel.tesla.model.CoordinateTransforms
import com.telnovel.tesla.model.MapCoordinate
import com.telnovel.tesla.model.RouteTrafficGeometry

/**
 * Chooses the other-vehicle home map center.
 *
 * Keeps the previous center unless the incoming coordinate lies at a distance of at least 250 from
 * it. Both coordinates are converted to WGS84 before the distance is measured.
 */
fun otherVehicleHomeMapCenter(
    previousCoordinate: MapCoordinate?,
    incomingCoordinate: MapCoordinate?,
): MapCoordinate? {
    // An absent or invalid incoming point keeps the old center, which may itself be null.
    val incoming = incomingCoordinate?.takeIf(MapCoordinate::isValid) ?: return previousCoordinate
    // With no usable previous center, the valid incoming point is taken directly.
    val previous = previousCoordinate?.takeIf(MapCoordinate::isValid) ?: return incoming
    // Both points are converted first, so inputs in different coordinate systems are compared
    // consistently.
    val previousWgs = CoordinateTransforms.convert(previous, CoordinateSystem.WGS84)
    val incomingWgs = CoordinateTransforms.convert(incoming, CoordinateSystem.WGS84)
    val movedFarEnough = RouteTrafficGeometry.distance(previousWgs, incomingWgs) >= 250.0
    return if (movedFarEnough) incoming else previous
}
