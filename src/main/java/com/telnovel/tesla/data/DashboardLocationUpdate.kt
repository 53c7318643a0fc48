package com.telnovel.tesla.data

import com.telnovel.tesla.model.DeviceLocationFix

/**
 * recordingOnly defaults to false, so a plain update carries only the fix.
 */
data class DashboardLocationUpdate(
    val fix: DeviceLocationFix,
    val recordingOnly: Boolean = false,
)
