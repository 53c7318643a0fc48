/*
 * Declares a suspend fetch of a session's location snapshot, with an optional forceRefresh flag.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.SessionKey
import com.telnovel.tesla.model.VehicleLocationSnapshot

interface VehicleLocationRepository {
    suspend fun location(
        sessionKey: SessionKey,
        forceRefresh: Boolean = false
    ): VehicleLocationSnapshot
}
