/*
 * Four states describing whether a vehicle render is unavailable, preparing, ready or failed.
 */
package com.telnovel.tesla.app

enum class VehicleRenderPhase {
    UNAVAILABLE,
    PREPARING,
    READY,
    ERROR,
}
