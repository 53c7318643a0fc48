/*
 * Falls back to a disk-cached trip day page when a cache key is given, using the same request key
 * and day query that a live fetch for that session, date, zone and page size would build.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.TripDayPage
import com.telnovel.tesla.network.JsonDecodeResult
import com.telnovel.tesla.network.TeslaEndpoints
import com.telnovel.tesla.network.TripJsonCodec
import java.time.LocalDate
import java.time.ZoneId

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

    // A payload that fails to decode counts as missing. A decoded page is marked stale and takes
    // the cache entry's fetchedAt in place of its own.
    val cached = diskCache.read(cacheAccess, requestKey(TeslaEndpoints.tripDay, dayQuery(owner.session, date, zoneId, size, cachedAt)))
        ?.let { entry -> (TripJsonCodec.decodeDay(entry.payload) as? JsonDecodeResult.Success<TripDayPage>)?.value?.copy(stale = true, fetchedAt = entry.fetchedAt) }
    // Both a missing entry and an undecodable one end here.
    return cached ?: throw TeslaRepositoryException("offline_trip_page_missing")
}
