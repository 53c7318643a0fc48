/*
 * Reads trip history (one day's trips, period aggregates and single trip details) from the Tesla
 * API through a shared executor, and optionally keeps successful bodies in a disk cache scoped to
 * the live cache owner. Every online read goes through fetchTrip, which decodes and validates the
 * response, writes the raw body to the cache, or serves a stale cached copy when the transport
 * fails or the response permits fallback. Day reads follow a cursor chain through collectDayPages,
 * which merges pages and can return partial results alongside a failure. Offline reads use a
 * separate owner from beginOffline and mark every returned value stale. Cache ownership is checked
 * again after each suspending step, so results for a replaced session or owner are not stored or
 * served.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.SessionKey
import com.telnovel.tesla.model.TripDayPage
import com.telnovel.tesla.model.TripDetail
import com.telnovel.tesla.model.TripPeriod
import com.telnovel.tesla.model.TripPeriodResponse
import com.telnovel.tesla.model.TripSummary
import com.telnovel.tesla.network.ApiEndpoint
import com.telnovel.tesla.network.JsonDecodeResult
import com.telnovel.tesla.network.TeslaApiExecutor
import com.telnovel.tesla.network.TeslaEndpoints
import com.telnovel.tesla.network.TripJsonCodec
import org.json.JSONObject
import java.io.IOException
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.CancellationException

/**
 * The disk cache and the live owner lookup are both optional; with either missing, every read goes
 * straight to the network and nothing is cached.
 */
internal class NetworkTripHistoryRepository(
    private val client: TeslaApiExecutor,
    pageSize: Int = 100,
    private val diskCache: TripHistoryDiskCache? = null,
    private val liveCacheOwner: (SessionKey) -> TripHistoryCacheOwner? = { null },
) : TripHistoryRepository {
    // Clamps the page size to 1..100, so 0 becomes 1 and 250 becomes 100.
    private val historyPageSize = pageSize.coerceIn(1, 100)

    override suspend fun daySummary(
        sessionKey: SessionKey,
        date: LocalDate,
        timeZone: ZoneId,
    ): TripDayPage {
        sessionKey.requireSession()
        // Asks for a single trip and does not follow the cursor, so only the first page's header
        // data and at most one trip come back.
        return fetchDay(sessionKey, date, timeZone, size = 1)
    }

    override suspend fun day(
        sessionKey: SessionKey,
        date: LocalDate,
        timeZone: ZoneId,
        forceRefresh: Boolean,
    ): TripDayPage {
        val result = dayWithPartialResults(sessionKey, date, timeZone, forceRefresh)
        // Any failure is rethrown even when collectDayPages kept a partial page, so callers of day
        // never see partial results.
        result.failure?.let { throw it }
        // With no failure, collectDayPages has always produced a page, because at least one page
        // was read.
        return checkNotNull(result.page)
    }

    override suspend fun dayWithPartialResults(
        sessionKey: SessionKey,
        date: LocalDate,
        timeZone: ZoneId,
        forceRefresh: Boolean,
    ): TripDayRead {
        sessionKey.requireSession()
        // Resolved once so every page in the cursor chain shares the same cache scope.
        val access = cacheAccess(sessionKey)
        return collectDayPages { cursor ->
            fetchDay(
                sessionKey,
                date,
                timeZone,
                size = historyPageSize,
                cursor = cursor,
                access = access,
            )
        }
    }

    override suspend fun aggregate(
        sessionKey: SessionKey,
        period: TripPeriod,
        anchor: LocalDate?,
        timeZone: ZoneId,
        forceRefresh: Boolean,
    ): TripPeriodResponse {
        sessionKey.requireSession()
        return fetchTrip(
            endpoint = TeslaEndpoints.tripAggregate,
            query = aggregateQuery(sessionKey, period, anchor, timeZone),
            cacheAccess = cacheAccess(sessionKey),
            decode = TripJsonCodec::decodeAggregate,
            isValid = { it.period == period },
            shouldCache = { permitsTripCache(it.recordingStatus) },
            isStale = TripPeriodResponse::stale,
            withMetadata = { response, fetchedAt, stale ->
                response.copy(
                    stale = stale,
                    fetchedAt = response.fetchedAt ?: fetchedAt,
                )
            },
        )
    }

    override suspend fun detail(
        sessionKey: SessionKey,
        tripId: String,
        requestedVin: String?,
    ): TripDetail = fetchDetail(sessionKey, tripId, requestedVin, allowFallback = true)

    override suspend fun freshDetail(
        sessionKey: SessionKey,
        tripId: String,
        requestedVin: String?,
    ): TripDetail = fetchDetail(sessionKey, tripId, requestedVin, allowFallback = false)

    private suspend fun fetchDetail(
        sessionKey: SessionKey,
        tripId: String,
        requestedVin: String?,
        allowFallback: Boolean,
    ): TripDetail {
        sessionKey.requireSession()
        // Only the session's own vehicle may be requested.
        val requested = requestedVin?.uppercase() ?: sessionKey.vin
        if (requested != sessionKey.vin) throw TeslaRepositoryException("requested_vin_not_authorized")
        return fetchTrip(
            endpoint = TeslaEndpoints.tripDetail(tripId),
            query = mapOf("vin" to requested),
            cacheAccess = cacheAccess(sessionKey),
            decode = TripJsonCodec::decodeDetail,
            isValid = { it.summary.tripId.equals(tripId, ignoreCase = true) },
            isStale = TripDetail::stale,
            allowFallback = allowFallback,
            withMetadata = { detail, _, stale -> detail.copy(stale = stale) },
        )
    }

    override suspend fun delete(sessionKey: SessionKey, tripId: String) {
        sessionKey.requireSession()
        // Cache access is taken before the request so the invalidation targets the scope that
        // issued the deletion.
        val mutationAccess = cacheAccess(sessionKey)
        val response = client.execute(
            endpoint = TeslaEndpoints.deleteTrip(tripId),
            query = mapOf("vin" to sessionKey.vin),
        ).requireSuccess()
        // An unparsable body becomes null and is treated as an unconfirmed deletion.
        val deleted = runCatching { JSONObject(response.bodyUtf8) }.getOrNull()
        // Both fields must be JSON booleans equal to true; a string "true" or a missing field
        // fails the check.
        if (deleted?.opt("ok") != true || deleted.opt("deleted") != true) {
            throw TeslaRepositoryException("trip_deletion_not_confirmed")
        }
        // The vehicle's cached history is dropped only after the server has confirmed the
        // deletion.
        mutationAccess?.let { diskCache?.invalidateVehicle(it) }
    }

    override suspend fun offlineOwner(): TripHistoryCacheOwner? = diskCache?.offlineOwner()

    override suspend fun cachedDay(
        owner: TripHistoryCacheOwner,
        date: LocalDate,
        timeZone: ZoneId,
    ): TripDayPage? {
        val cache = diskCache ?: return null
        // With no offline access for this owner, no cached day is served.
        val access = cache.beginOffline(owner) ?: return null
        suspend fun readPage(size: Int, cursor: String?): TripDayPage? {
            val pageQuery = dayQuery(owner.session, date, timeZone, size, cursor)
            val entry = cache.read(access, requestKey(TeslaEndpoints.tripDay, pageQuery))
                ?: return null
            val page = (TripJsonCodec.decodeDay(entry.payload) as? JsonDecodeResult.Success<TripDayPage>)?.value
                ?: return null
            // A cached page whose recording status no longer permits caching is ignored.
            if (!permitsTripCache(page.recordingStatus)) return null
            return page.copy(stale = true, fetchedAt = page.fetchedAt ?: entry.fetchedAt)
        }
        // Prefer the full-size first page; otherwise fall back to single-trip pages.
        val fullPage = readPage(historyPageSize, cursor = null)
        // The page size becomes part of the cache key, so later pages must be read with the same
        // size as the first page.
        val size = if (fullPage != null) historyPageSize else 1
        // If no full-size first page is cached, the first page cached with size 1 is used instead;
        // if neither exists, the result is null.
        val first = fullPage ?: readPage(size, cursor = null) ?: return null
        val result = collectDayPages(keepMissingCursor = true) { cursor ->
            if (cursor == null) first else checkNotNull(readPage(size, cursor))
        }
        // The page is dropped if the offline scope stopped being current while the pages were
        // being read.
        return result.page?.takeIf { cache.isCurrent(access) }
    }

    override suspend fun cachedAggregate(
        owner: TripHistoryCacheOwner,
        period: TripPeriod,
        anchor: LocalDate,
        timeZone: ZoneId,
    ): TripPeriodResponse? {
        val cache = diskCache ?: return null
        val access = cache.beginOffline(owner) ?: return null
        val entry = cache.read(
            access,
            requestKey(TeslaEndpoints.tripAggregate, aggregateQuery(owner.session, period, anchor, timeZone)),
        ) ?: return null
        // The cached aggregate must decode, match the requested period, permit caching and still
        // be in the current scope, or null is returned.
        return (TripJsonCodec.decodeAggregate(entry.payload) as? JsonDecodeResult.Success<TripPeriodResponse>)?.value
            ?.takeIf { it.period == period && permitsTripCache(it.recordingStatus) }
            ?.takeIf { cache.isCurrent(access) }
            ?.let { it.copy(stale = true, fetchedAt = it.fetchedAt ?: entry.fetchedAt) }
    }

    override suspend fun cachedDetail(
        owner: TripHistoryCacheOwner,
        tripId: String,
    ): TripDetail? {
        val cache = diskCache ?: return null
        val access = cache.beginOffline(owner) ?: return null
        val entry = cache.read(
            access,
            requestKey(TeslaEndpoints.tripDetail(tripId), mapOf("vin" to owner.session.vin)),
        ) ?: return null
        // Same checks as cachedAggregate, except that a detail is matched on its trip id, ignoring
        // case.
        return (TripJsonCodec.decodeDetail(entry.payload) as? JsonDecodeResult.Success<TripDetail>)?.value
            ?.takeIf { it.summary.tripId.equals(tripId, ignoreCase = true) }
            ?.takeIf { cache.isCurrent(access) }
            ?.copy(stale = true)
    }

    override suspend fun reconcileOfflineOwner(owner: TripHistoryCacheOwner) {
        diskCache?.reconcileOfflineOwner(owner)
    }

    override fun invalidateVehicleCache(sessionKey: SessionKey) {
        // Does nothing when no live owner matches this session.
        cacheAccess(sessionKey)?.let { diskCache?.invalidateVehicle(it) }
    }

    override fun invalidateProfileCache() {
        diskCache?.invalidateProfile()
    }

    // Access is granted only when the live owner belongs to exactly this session key; otherwise
    // the read is network-only.
    private fun cacheAccess(sessionKey: SessionKey): TripHistoryDiskCache.Access? =
        liveCacheOwner(sessionKey)
            ?.takeIf { it.session == sessionKey }
            ?.let { diskCache?.begin(it) }

    private suspend fun fetchDay(
        sessionKey: SessionKey,
        date: LocalDate,
        timeZone: ZoneId,
        size: Int,
        cursor: String? = null,
        access: TripHistoryDiskCache.Access? = cacheAccess(sessionKey),
    ): TripDayPage {
        return fetchTrip(
            endpoint = TeslaEndpoints.tripDay,
            query = dayQuery(sessionKey, date, timeZone, size, cursor),
            cacheAccess = access,
            decode = TripJsonCodec::decodeDay,
            shouldCache = { permitsTripCache(it.recordingStatus) },
            isStale = TripDayPage::stale,
            withMetadata = { page, fetchedAt, stale ->
                page.copy(
                    stale = stale,
                    fetchedAt = page.fetchedAt ?: fetchedAt,
                )
            },
        )
    }

    // Follows the cursor chain, merging trips by id; a repeated cursor fails the read.
    private suspend fun collectDayPages(
        keepMissingCursor: Boolean = false,
        readPage: suspend (String?) -> TripDayPage,
    ): TripDayRead {
        // State gathered across pages; first supplies the non-item fields of the merged page.
        var first: TripDayPage? = null
        val trips = linkedMapOf<String, TripSummary>()
        val seenCursors = linkedSetOf<String>()
        var cursor: String? = null
        var stale = false
        var fetchedAt: Instant? = null
        return try {
            do {
                val page = readPage(cursor)
                // A recording status that forbids caching ends the read with that page emptied and
                // no failure, and any trips merged so far are discarded.
                if (!permitsTripCache(page.recordingStatus)) {
                    return TripDayRead(page.copy(items = emptyList(), nextCursor = null), null)
                }
                if (first == null) first = page
                // A trip that appears on several pages keeps its last-seen version but its first
                // insertion position.
                page.items.forEach { trip -> trips[trip.tripId] = trip }
                stale = stale || page.stale
                // Keeps the latest page time; pages fetched at 10:00 and 10:05 give 10:05.
                page.fetchedAt?.let { pageFetchedAt ->
                    if (fetchedAt == null || pageFetchedAt.isAfter(fetchedAt)) {
                        fetchedAt = pageFetchedAt
                    }
                }
                cursor = page.nextCursor
                // The initial null cursor is never recorded; a chain A, B, A fails when A comes
                // back the second time.
                cursor?.let { value ->
                    if (!seenCursors.add(value)) {
                        throw TeslaRepositoryException("trip_cursor_cycle")
                    }
                }
            } while (cursor != null)
            // The loop only ends when cursor is null, so the merged page never carries a next
            // cursor here.
            TripDayRead(
                page = checkNotNull(
                    first.retainedPage(
                        trips = trips,
                        cursor = cursor,
                        stale = stale,
                        fetchedAt = fetchedAt,
                        keepMissingCursor = keepMissingCursor,
                    ),
                ),
            )
        } catch (cause: CancellationException) {
            // Cancellation, including a changed cache scope from fetchTrip, propagates instead of
            // becoming a partial result.
            throw cause
        } catch (cause: Exception) {
            val accessDenied = deniesTripHistoryAccess((cause as? TeslaRepositoryException)?.reasonCode)
            TripDayRead(
                // Nothing already received is kept once trip history access is denied.
                page = if (!accessDenied) {
                    first.retainedPage(
                        trips = trips,
                        cursor = cursor,
                        stale = stale,
                        fetchedAt = fetchedAt,
                        keepMissingCursor = keepMissingCursor,
                    )
                } else {
                    null
                },
                failure = cause,
            )
        }
    }

    private fun TripDayPage?.retainedPage(
        trips: LinkedHashMap<String, TripSummary>,
        cursor: String?,
        stale: Boolean,
        fetchedAt: Instant?,
        keepMissingCursor: Boolean,
    ): TripDayPage? {
        val page = this ?: return null
        return page.copy(
            items = trips.values.sortedByDescending { it.startedAt },
            nextCursor = if (keepMissingCursor) cursor else null,
            stale = stale,
            fetchedAt = fetchedAt,
        )
    }

    private suspend fun <T> fetchTrip(
        endpoint: ApiEndpoint,
        query: Map<String, String>,
        cacheAccess: TripHistoryDiskCache.Access?,
        decode: (String) -> JsonDecodeResult<T>,
        isValid: (T) -> Boolean = { true },
        shouldCache: (T) -> Boolean = { true },
        isStale: (T) -> Boolean,
        allowFallback: Boolean = true,
        withMetadata: (value: T, fetchedAt: Instant?, stale: Boolean) -> T,
    ): T {
        val cache = diskCache
        // The key depends on the endpoint and the exact query, so any change in size, cursor or
        // time zone is a separate entry.
        val cacheKey = requestKey(endpoint, query)
        val response = try {
            client.execute(endpoint, query)
        } catch (cause: IOException) {
            // Only transient transport failures may be answered from the cache.
            if (!cause.isTransientTripTransportFailure()) throw cause
            // If no usable cached copy exists, the original IOException is rethrown.
            return fetchTripFallback(
                cacheAccess, cache, allowFallback, decode, isValid, shouldCache, withMetadata, cacheKey,
            ) ?: throw cause
        }
        // A response for a cache scope that is no longer current is discarded.
        if (cacheAccess != null && !cache.ownsCache(cacheAccess)) {
            throw CancellationException("trip_cache_scope_changed")
        }
        // When the response permits fallback, a valid cached copy is returned in place of the
        // fresh body; without one, decoding continues.
        if (response.permitsTripFallback()) {
            fetchTripFallback(
                cacheAccess, cache, allowFallback, decode, isValid, shouldCache, withMetadata, cacheKey,
            )?.let { fallback -> return fallback }
        }
        val value = try {
            response.decode(decode)
        } catch (cause: TeslaRepositoryException) {
            // The server's failure code decides the scope of invalidation: login-required codes
            // clear the whole profile, and enable-required codes or denied access clear only this
            // vehicle.
            val code = response.tripFailureCode()?.lowercase()
            val loginRequired = code.revokesTripProfileCache()
            val enableRequired = code.revokesTripVehicleCache()
            val accessDenied = deniesTripHistoryAccess(cause.reasonCode)
            // Invalidation happens only while this request's scope still owns the cache.
            if (cache != null && cacheAccess?.let { cache.ownsCache(it) } == true) {
                when {
                    loginRequired -> cache.invalidateProfile()
                    enableRequired || accessDenied -> cache.invalidateVehicle(cacheAccess)
                }
            }
            // Login or enable failures are turned into trip_history_access_denied, unless the
            // decode error already carries an access-denied reason code.
            if (!accessDenied && (loginRequired || enableRequired)) {
                throw TeslaRepositoryException("trip_history_access_denied", cause)
            }
            throw cause
        }
        if (!isValid(value)) throw TeslaRepositoryException("trip_response_mismatch")
        // Without a current cache scope the decoded value is returned without writing and keeps
        // its own stale and fetchedAt fields.
        if (cacheAccess == null || cache == null || !cache.ownsCache(cacheAccess)) {
            return value
        }
        if (!shouldCache(value)) {
            // An uncacheable response also drops the vehicle's cached history.
            cache.invalidateVehicle(cacheAccess)
            return value
        }
        // A stale body is never written to the cache.
        if (isStale(value)) return value
        // Only day and aggregate bodies carry their own metadata, and the write is told so.
        val metadataReturned = endpoint == TeslaEndpoints.tripDay || endpoint == TeslaEndpoints.tripAggregate
        // The lambda lets the write recheck ownership before it commits.
        val fetchedAt = cache.write(cacheAccess, cacheKey, response.bodyUtf8, metadataReturned) {
            cache.ownsCache(cacheAccess)
        }
        // The cache scope may have changed while the write was running.
        if (!cache.ownsCache(cacheAccess)) throw CancellationException("trip_cache_scope_changed")
        // A freshly written value is marked not stale; its own fetchedAt wins over the cache write
        // time.
        return withMetadata(value, fetchedAt, false)
    }

    // Serves the cached copy, marked stale, when fallback is allowed and the cache scope is still current.
    private suspend fun <T> fetchTripFallback(
        cacheAccess: TripHistoryDiskCache.Access?,
        cache: TripHistoryDiskCache?,
        allowFallback: Boolean,
        decode: (String) -> JsonDecodeResult<T>,
        isValid: (T) -> Boolean,
        shouldCache: (T) -> Boolean,
        withMetadata: (value: T, fetchedAt: Instant?, stale: Boolean) -> T,
        cacheKey: String,
    ): T? {
        // Fallback needs cache access, a cache, permission from the caller and a scope that is
        // still current.
        if (cacheAccess == null || cache == null || !allowFallback || !cache.ownsCache(cacheAccess)) {
            return null
        }
        val entry = cache.read(cacheAccess, cacheKey) ?: return null
        val value = (decode(entry.payload) as? JsonDecodeResult.Success<T>)?.value ?: return null
        // Ownership is checked again because the cache read suspends and the scope may have
        // changed meanwhile.
        if (!isValid(value) || !shouldCache(value) || !cache.ownsCache(cacheAccess)) return null
        return withMetadata(value, entry.fetchedAt, true)
    }

    // Ownership requires the access to be current in the cache and its owner to still be the live
    // owner for that session.
    internal fun TripHistoryDiskCache?.ownsCache(
        access: TripHistoryDiskCache.Access?,
    ): Boolean =
        access != null && this != null && this.isCurrent(access) &&
            liveCacheOwner(access.owner.session) == access.owner

}
