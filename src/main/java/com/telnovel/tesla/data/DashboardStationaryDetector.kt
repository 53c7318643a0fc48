package com.telnovel.tesla.data

/** Suspends until the device is detected as stationary. */
internal fun interface DashboardStationaryDetector {
    /**
     * Resumes only once stillness is reported; no timeout is applied here.
     */
    suspend fun awaitStationary()
}
