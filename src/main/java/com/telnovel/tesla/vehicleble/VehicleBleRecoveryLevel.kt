/*
 * Enumerates the three levels passed to VehicleBleManager.recoverConnection.
 */
package com.telnovel.tesla.vehicleble

enum class VehicleBleRecoveryLevel { SOFT_PROBE, RECONNECT, REBUILD }
