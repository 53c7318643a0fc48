/*
 * Identifies a fallback scope; select compares all five fields to detect a change.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.SessionKey

internal data class DashboardVehicleNavigationFallbackScope(
    val session: SessionKey,
    val issuer: String,
    val authorizationGeneration: String,
    val profileSlot: String?,
    val dashboardId: Long,
)
