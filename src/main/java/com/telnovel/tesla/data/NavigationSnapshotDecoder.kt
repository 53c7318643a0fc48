package com.telnovel.tesla.data

import com.telnovel.tesla.network.HttpResponse
import java.time.Instant

/** Decodes a vehicle navigation response body into a dashboard navigation snapshot. */
internal fun decodeNavigationSnapshot(
    response: HttpResponse,
    identity: LiveThemeDataRepository.VehicleReadIdentity,
    receivedAt: Instant,
): DashboardNavigationServiceSnapshot = decodeDashboardNavigationSnapshot(
    json = response.bodyUtf8,
    expectedVin = identity.vin,
    receivedAt = receivedAt,
)
