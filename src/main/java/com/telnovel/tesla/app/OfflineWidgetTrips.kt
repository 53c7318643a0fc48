package com.telnovel.tesla.app

import com.telnovel.tesla.model.TripDayPage
import com.telnovel.tesla.model.TripDetail
import com.telnovel.tesla.model.TripDetailSource
import com.telnovel.tesla.model.TripPeriod
import com.telnovel.tesla.model.TripPeriodResponse
import com.telnovel.tesla.data.TripDayRead
import com.telnovel.tesla.data.TripHistoryCacheOwner
import com.telnovel.tesla.data.TripHistoryRepository
import com.telnovel.tesla.model.AccountRepositoryState
import com.telnovel.tesla.model.SessionKey
import java.time.ZoneId

internal data class OfflineWidgetTrips(
    val period: TripPeriod = TripPeriod.DAY,
    val offset: Int = 0,
    val day: TripDayPage? = null,
    val aggregate: TripPeriodResponse? = null,
    val week: WeeklyTripRows? = null,
    val detailRoute: AppRoute.TripDetail? = null,
    val detail: TripDetail? = null,
    val loading: Boolean = false,
    val detailLoading: Boolean = false,
    val access: OfflineWidgetTripAccess? = null,
) {
    // Searches the loaded day page, falling back to the week rows.
    internal fun containsTrip(tripId: String): Boolean {
        // A loaded day page wins; week rows are searched only when day or its items are null.
        val items = day?.items ?: week?.items
        // With neither loaded, the empty list makes this false.
        return items.orEmpty().any { it.tripId == tripId }
    }

    // Only in-app routes without a requested vehicle can be served from the offline data.
    internal fun canOpen(route: AppRoute.TripDetail): Boolean =
        route.source == TripDetailSource.IN_APP && route.requestedVin == null && containsTrip(route.tripId)
}

const val TodayTripWidgetUri = "maodou://today/trips"

/**
 * Only these three reason codes let the widget fall back to a cached account snapshot. Any other
 * error code yields no cache owner.
 */
fun String?.permitsOfflineWidgetTrips(): Boolean =
    this == "network_failure" || this == "http_502" || this == "http_504"

/**
 * Cold means the error carries no earlier snapshot, yet the failure kind still permits an offline
 * read later.
 */
fun AccountRepositoryState.isColdTripNetworkFailure(): Boolean {
    val state = this as? AccountRepositoryState.Error ?: return false
    return state.previous == null && state.reasonCode.permitsOfflineWidgetTrips()
}

/**
 * True while no account snapshot exists yet and waiting may still produce one.
 */
fun AccountRepositoryState.canWaitForColdTripAccess(): Boolean =
    this is AccountRepositoryState.NotLoaded ||
        (this is AccountRepositoryState.Loading && previous == null) ||
        isColdTripNetworkFailure()

fun AccountRepositoryState.tripHistoryCacheOwner(
    environment: String,
    requestedSession: SessionKey? = null,
): TripHistoryCacheOwner? {
    // Ready is refused while disconnecting or switching VIN. Loading, and Error with a permitted
    // reason code, fall back to the previous snapshot.
    val state = when (this) {
        is AccountRepositoryState.Ready ->
            value.takeUnless { disconnecting || switchingVin != null }
        is AccountRepositoryState.Loading -> previous
        is AccountRepositoryState.Error -> previous?.takeIf { reasonCode.permitsOfflineWidgetTrips() }
        AccountRepositoryState.NotLoaded -> null
    } ?: return null
    val account = state.account
    if (!account.hasDataCenterAuthorization(false)) return null
    val selected = account.toSessionKey(environment) ?: return null
    val session = requestedSession ?: selected
    // The requested session may differ from the selected one only in its vin.
    if (session != selected.copy(vin = session.vin)) return null
    // A different vin must be one of the account's vehicles, compared ignoring case.
    if (session.vin != selected.vin && state.vehicles.none { it.vin.equals(session.vin, ignoreCase = true) }) {
        return null
    }
    // A blank or missing issuer or authorization generation yields no owner.
    val issuer = account.teslaIssuer?.takeUnless { it.isBlank() } ?: return null
    val generation = account.authorizationGeneration?.takeUnless { it.isBlank() } ?: return null
    return TripHistoryCacheOwner(session, issuer, generation, selected.vin)
}

internal suspend fun TripHistoryRepository.readOfflineWidgetRange(
    owner: TripHistoryCacheOwner,
    period: TripPeriod,
    offset: Int,
    zone: ZoneId,
): OfflineWidgetTrips {
    val anchor = dataCenterAnchor(period, offset, zone)
    if (period == TripPeriod.DAY) {
        // DAY and WEEK need a non-null anchor, and requireNotNull throws otherwise.
        val date = requireNotNull(anchor)
        val read = cachedDay(owner, date, zone)
        return OfflineWidgetTrips(period = period, offset = offset, day = read)
    }

    val aggregate: TripPeriodResponse = cachedAggregate(owner, period, anchor, zone)
    if (period != TripPeriod.WEEK) {
        return OfflineWidgetTrips(
            period = period,
            offset = offset,
            aggregate = aggregate,
            weeklyRows = null,
        )
    }
    var rows = WeeklyTripRows.start(
        anchor = requireNotNull(anchor),
        zone = zone,
        owner = WeeklyTripOwner(owner.session, owner.issuer, owner.authorizationGeneration),
        cachedAt = null,
    )
    rows.pendingDays.forEach { date ->
        val page = cachedDay(owner, date, zone)
        // A day only counts as cached when its final page is stored.
        rows = rows.receive(
            date = date,
            page = TripDayRead(
                page = page,
                error = if (page != null && page.nextCursor == null) null else IllegalStateException("trip_day_not_cached"),
            ),
        )
    }
    return OfflineWidgetTrips(
        period = period,
        offset = offset,
        aggregate = aggregate,
        weeklyRows = rows,
    )
}
