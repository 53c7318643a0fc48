/*
 * Declares suspending access to vehicle appearance: model assets with an optional forced refresh,
 * wraps fetched per category with a nullable cursor, and per-session reading, wrap template
 * download as bytes, and saving of the selection.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.SessionKey
import com.telnovel.tesla.model.VehicleAppearanceSelection
import com.telnovel.tesla.model.VehicleModelAsset
import com.telnovel.tesla.model.VehicleWrap

interface VehicleAppearanceRepository {
    suspend fun models(forceRefresh: Boolean = false): List<VehicleModelAsset>
    suspend fun wraps(category: String, cursor: String?): Pair<List<VehicleWrap>, String?>
    suspend fun current(sessionKey: SessionKey): VehicleAppearanceSelection?
    suspend fun downloadWrapTemplate(sessionKey: SessionKey, wrapId: String): ByteArray
    suspend fun save(sessionKey: SessionKey, selection: VehicleAppearanceSelection)
}
