package com.telnovel.tesla.data

import com.telnovel.tesla.model.ThemeDataSnapshot

internal object DashboardDemoSnapshots {
  const val durationSeconds: Double = 24.0

  /**
   * Calls catalogStaticPreviewSnapshot again on every read.
   */
  val previewDefault: ThemeDataSnapshot
    get() = catalogStaticPreviewSnapshot()

  fun at(elapsedSeconds: Double): ThemeDataSnapshot = catalogDemoSnapshotAt(elapsedSeconds)

  fun speedAt(elapsedSeconds: Double): Double = catalogDemoSpeedAt(elapsedSeconds)
}
