/*
 * Six states for the finder's load, from IDLE through FAILED.
 */
package com.telnovel.tesla.app

internal enum class VehicleFinderLoadState {
    IDLE,
    LOADING,
    AVAILABLE,
    STALE,
    UNAVAILABLE,
    FAILED,
}
