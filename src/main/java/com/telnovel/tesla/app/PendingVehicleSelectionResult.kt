/*
 * Outcomes of a pending vehicle selection: waiting, success, or three failure kinds.
 */
package com.telnovel.tesla.app

enum class PendingVehicleSelectionResult {
    WAITING,
    SUCCESS,
    AUTHORIZATION_LOST,
    VEHICLE_REMOVED,
    FAILED
}
