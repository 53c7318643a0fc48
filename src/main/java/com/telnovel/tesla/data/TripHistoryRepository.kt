/*
 * Declares suspending trip-history reads for a session: period aggregates, single days, trip
 * details and deletion, with aggregate and day taking a forceRefresh flag. Default methods build
 * on the abstract ones: daySummary and freshDetail delegate to day and detail, and
 * dayWithPartialResults turns a failed day read into a value carrying the exception. The cache,
 * offline and invalidation members return null or do nothing unless an implementation overrides
 * them.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.SessionKey
import com.telnovel.tesla.model.TripDayPage
import com.telnovel.tesla.model.TripDetail
import com.telnovel.tesla.model.TripPeriod
import com.telnovel.tesla.model.TripPeriodResponse
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.CancellationException

interface TripHistoryRepository {
    suspend fun aggregate(
        sessionKey: SessionKey,
        period: TripPeriod,
        anchor: LocalDate?,
        timeZone: ZoneId,
        forceRefresh: Boolean = false
    ): TripPeriodResponse

    suspend fun day(
        sessionKey: SessionKey,
        date: LocalDate,
        timeZone: ZoneId,
        forceRefresh: Boolean = false
    ): TripDayPage

    /**
     * Always reads with forceRefresh false, because day's default applies.
     */
    suspend fun daySummary(
        sessionKey: SessionKey,
        date: LocalDate,
        timeZone: ZoneId
    ): TripDayPage = day(sessionKey, date, timeZone)

    suspend fun dayWithPartialResults(
        sessionKey: SessionKey,
        date: LocalDate,
        timeZone: ZoneId,
        forceRefresh: Boolean = false
    ): TripDayRead = try {
        TripDayRead(day(sessionKey, date, timeZone, forceRefresh = forceRefresh))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        TripDayRead(null, e)
    }

    suspend fun detail(
        sessionKey: SessionKey,
        tripId: String,
        requestedVin: String? = null
    ): TripDetail

    suspend fun freshDetail(
        sessionKey: SessionKey,
        tripId: String,
        requestedVin: String? = null
    ): TripDetail = detail(sessionKey, tripId, requestedVin)

    @Throws(TeslaRepositoryException::class)
    suspend fun delete(sessionKey: SessionKey, tripId: String)
    /**
     * Cache lookups keyed by TripHistoryCacheOwner default to null, so a repository without a
     * cache reports no hit.
     */
    suspend fun cachedAggregate(
        owner: TripHistoryCacheOwner,
        period: TripPeriod,
        anchor: LocalDate,
        timeZone: ZoneId
    ): TripPeriodResponse? = null
    suspend fun cachedDay(
        owner: TripHistoryCacheOwner,
        date: LocalDate,
        timeZone: ZoneId
    ): TripDayPage? = null
    suspend fun cachedDetail(owner: TripHistoryCacheOwner, tripId: String): TripDetail? = null
    /**
     * With these defaults there is no offline owner, reconciling does nothing, and both
     * invalidation calls are no-ops.
     */
    suspend fun offlineOwner(): TripHistoryCacheOwner? = null
    suspend fun reconcileOfflineOwner(owner: TripHistoryCacheOwner) = Unit
    fun invalidateVehicleCache(sessionKey: SessionKey) = Unit
    fun invalidateProfileCache() = Unit
}
