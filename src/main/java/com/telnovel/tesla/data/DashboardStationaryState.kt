/*
 * Detects stillness from magnitude readings, remembering when the current quiet run began, with -1
 * meaning none.
 */
package com.telnovel.tesla.data

/** Reports stillness once the magnitude has stayed below 0.05 for at least 500 ms. */
internal class DashboardStationaryState {
    private var stationaryAt = -1L

    fun update(
        magnitude: Double,
        elapsedMilliseconds: Long
    ): Boolean {
        if (!magnitude.isFinite() ||
            magnitude < 0.0 ||
            magnitude >= 0.05
        ) {
            stationaryAt = -1L
            return false
        }
        // E.g. quiet readings at 1000, 1300 and 1500 ms return false, false, true.
        if (stationaryAt < 0L || elapsedMilliseconds < stationaryAt) {
            stationaryAt = elapsedMilliseconds
            return false
        }
        return elapsedMilliseconds - stationaryAt >= 500L
    }
}
