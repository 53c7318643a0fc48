/*
 * Opens a presentation request and publishes its revision through the caller's LongRef. It then
 * fetches the vehicle control catalog.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.data.VehicleCommandRepository
import com.telnovel.tesla.model.SessionKey
import com.telnovel.tesla.model.VehicleControlCatalog
import kotlin.jvm.internal.Ref

internal suspend fun fetchManualVehicleWakeCatalog(
    catalogRevision: Ref.LongRef,
    presentation: VehicleRealtimePresentation,
    commandRepository: VehicleCommandRepository,
    sessionKey: SessionKey,
): VehicleControlCatalog {
    // Record the request revision so stale catalog responses can be told apart.
    val requestRevision = presentation.beginRequest()
    // Written before the suspending fetch, so the caller holds the revision even if the fetch
    // throws.
    catalogRevision.element = requestRevision
    return commandRepository.catalog(sessionKey, forceRefresh = true)
}
