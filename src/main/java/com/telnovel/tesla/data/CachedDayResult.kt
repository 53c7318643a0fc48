package com.telnovel.tesla.data

import com.telnovel.tesla.model.TripDayPage
import java.time.LocalDate
import java.time.ZoneId

/**
 * When cachedAt is given, the page must come from the disk cache.
 */
private suspend fun cachedDayResult(
    result: TripDayPage,
    size: Int,
    diskCache: TripHistoryDiskCache,
    cacheAccess: TripHistoryDiskCache.Access,
    owner: TripHistoryCacheOwner,
    date: LocalDate,
    zoneId: ZoneId,
    cachedAt: String?,
): TripDayPage {
    // Without a cache key the first page is used as it is.
    if (cachedAt == null) {
        return result
    }

    val cached = NetworkTripHistoryRepository.cachedDayRead(diskCache, cacheAccess, owner, date, zoneId, size, cachedAt)
    // A cache miss throws instead of falling back to the given result.
    return cached ?: throw TeslaRepositoryException("offline_trip_page_missing")
}
