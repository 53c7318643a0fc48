/*
 * Declares the vehicle settings store: a StateFlow of settings state, plus calls to refresh a
 * session's snapshot and to update it through a transform function.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.SessionKey
import com.telnovel.tesla.model.VehicleSettingsSnapshot
import com.telnovel.tesla.model.VehicleSettingsState
import kotlinx.coroutines.flow.StateFlow

interface VehicleSettingsRepository {
    val state: StateFlow<VehicleSettingsState>

    /**
     * Most members have default bodies that return null or false or do nothing, so an
     * implementation must supply only state, refresh and update.
     */
    fun confirmedSettings(sessionKey: SessionKey): VehicleSettingsSnapshot? = null

    suspend fun cachedSettings(owner: TripHistoryCacheOwner?): VehicleSettingsSnapshot? = null

    suspend fun refresh(sessionKey: SessionKey)

    suspend fun showUnverifiedSettings(
        reason: String?,
        previousOwner: TripHistoryCacheOwner?
    ): Boolean = false

    fun invalidateConfirmedSettings() = Unit

    @Throws(TeslaRepositoryException::class)
    suspend fun update(
        sessionKey: SessionKey,
        transform: (VehicleSettingsSnapshot) -> VehicleSettingsSnapshot
    )

    fun clearAuthorization() = Unit

    suspend fun forgetColdSelection() = Unit
}
