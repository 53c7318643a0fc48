package com.telnovel.tesla.app

import com.telnovel.tesla.model.LocalSettingsSnapshot

/**
 * Outcome of a unit change: new settings, analytics event, and summary export flag.
 */
data class UnitSelectionEffect(
    val updatedSettings: LocalSettingsSnapshot,
    val analyticsEvent: String,
    val analyticsAttributes: Map<String, String>,
    val exportTodaySummary: Boolean,
)
