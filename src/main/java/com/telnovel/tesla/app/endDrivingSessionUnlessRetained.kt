/*
 * Ends the analytics driving session unless the caller marks it as retained.
 */
package com.telnovel.tesla.app

internal fun endDrivingSessionUnlessRetained(drivingSessionRetained: Boolean) {
    if (drivingSessionRetained) return
    AnalyticsRuntime.endDrivingSession()
}
