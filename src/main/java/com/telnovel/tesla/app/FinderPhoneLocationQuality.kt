/*
 * Immutable snapshot of phone location tracking state: the latest fix per provider key, optional
 * GNSS status, and optional timestamps and counters about missing GNSS fixes and poor GPS
 * accuracy, all empty, null or zero by default.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.DeviceGnssStatus
import com.telnovel.tesla.model.DeviceLocationFix

data class FinderPhoneLocationQuality(
    val fixesByProvider: Map<String, DeviceLocationFix> = emptyMap(),
    val gnssStatus: DeviceGnssStatus? = null,
    val noGnssFixSinceMilliseconds: Long? = null,
    val noGnssFixReports: Int = 0,
    val gpsInvalidBeforeElapsedRealtimeMilliseconds: Long? = null,
    val trackingStartedAtElapsedRealtimeMilliseconds: Long? = null,
    val poorGpsAccuracySinceMilliseconds: Long? = null,
    val poorGpsAccuracyReports: Int = 0,
    val lastGpsAccuracyReportAtMilliseconds: Long? = null
)
