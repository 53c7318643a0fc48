/*
 * Top-level wrappers that pass through to DashboardDemoSnapshots: speed and snapshot for a given
 * elapsed time, a fixed preview snapshot, and navigation readout text taken from a snapshot.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.SpeedUnitPreference
import com.telnovel.tesla.model.ThemeDataSnapshot

const val CatalogDemoDurationSeconds: Double = 24.0

fun catalogDemoSpeedAt(elapsedSeconds: Double): Double =
    com.telnovel.tesla.data.DashboardDemoSnapshots.speedAt(elapsedSeconds)

fun catalogDemoSnapshotAt(elapsedSeconds: Double): ThemeDataSnapshot =
    com.telnovel.tesla.data.DashboardDemoSnapshots.at(elapsedSeconds)

fun catalogStaticPreviewSnapshot(): ThemeDataSnapshot =
    com.telnovel.tesla.data.DashboardDemoSnapshots.previewDefault

/**
 * Readouts are always built in kilometres per hour here, and only each readout's value string is
 * kept.
 */
fun catalogNavigationSummary(snapshot: ThemeDataSnapshot): List<String> =
    dashboardNavigationReadouts(snapshot, SpeedUnitPreference.KILOMETERS_PER_HOUR).map { it.value }
