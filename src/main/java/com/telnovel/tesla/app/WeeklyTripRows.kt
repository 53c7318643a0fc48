/*
 * Holds one week of trip rows as an immutable snapshot built from per-day pages keyed by date.
 * start marks all seven dates of the week as pending and keeps the previous snapshot's day pages
 * only when week start, time zone and owner all match. Each receive call resolves one pending date
 * and returns a new instance, and withoutTrip returns a copy with one trip removed from every
 * page. The merged items, recording summary and status flags are derived from the days map.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.data.TeslaRepositoryException
import com.telnovel.tesla.data.TripDayRead
import com.telnovel.tesla.data.deniesTripHistoryAccess
import com.telnovel.tesla.data.permitsTripCache
import com.telnovel.tesla.model.TripAggregate
import com.telnovel.tesla.model.TripDayPage
import com.telnovel.tesla.model.TripSummary
import java.time.LocalDate
import java.time.ZoneId

class WeeklyTripRows private constructor(
    val weekStart: LocalDate,
    val timeZone: ZoneId,
    internal val owner: WeeklyTripOwner,
    internal val pendingDays: Set<LocalDate>,
    private val days: Map<LocalDate, WeeklyTripDay>,
) {
    /**
     * Sorting by date keeps the merge order and the choice of recordingSummary chronological,
     * whatever order the days were received in.
     */
    private val chronologicalDays = days.toSortedMap().values
    val items = mergeWeeklyTripSummaries(chronologicalDays.mapNotNull { it.page?.items })
    // Summary of the latest day that has one.
    internal val recordingSummary = chronologicalDays.mapNotNull { it.page?.summary }.lastOrNull()
    val loading: Boolean get() = pendingDays.isNotEmpty()
    val hasFailures: Boolean get() = days.values.any { it.failed }
    val stale: Boolean get() = days.values.any { it.page?.stale == true }
    /**
     * True only when no day is pending and every day loaded without failure into a fresh page with
     * no next cursor whose recording status permits caching. A day whose page is null counts as
     * unconfirmed.
     */
    internal val hasConfirmedPages: Boolean
        get() = !loading && days.values.all { day ->
            !day.failed && day.page?.let { page ->
                !page.stale &&
                    page.nextCursor == null &&
                    permitsTripCache(page.recordingStatus)
            } == true
        }

    internal fun receive(date: LocalDate, result: TripDayRead): WeeklyTripRows {
        // A result for a date that is no longer pending, such as a duplicate or late reply, leaves
        // the snapshot unchanged.
        if (date !in pendingDays) return this
        // Denied access drops the day's rows; other failures keep the previous page marked stale.
        val page = when {
            deniesTripHistoryAccess((result.failure as? TeslaRepositoryException)?.reasonCode) -> null
            result.page != null -> result.page
            else -> days[date]?.page?.copy(stale = true)
        }
        return WeeklyTripRows(
            weekStart,
            timeZone,
            owner,
            pendingDays - date,
            days + (date to WeeklyTripDay(page, failed = result.failure != null)),
        )
    }

    internal fun withoutTrip(tripId: String): WeeklyTripRows = WeeklyTripRows(
        weekStart,
        timeZone,
        owner,
        pendingDays,
        days.mapValues { (_, day) ->
            day.copy(page = day.page?.copy(items = day.page.items.filterNot { it.tripId == tripId }))
        },
    )

    companion object {
        internal fun start(
            weekStart: LocalDate,
            timeZone: ZoneId,
            owner: WeeklyTripOwner,
            previous: WeeklyTripRows?,
        ): WeeklyTripRows {
            val reusable = previous?.takeIf {
                it.weekStart == weekStart && it.timeZone == timeZone && it.owner == owner
            }
            return WeeklyTripRows(
                weekStart,
                timeZone,
                owner,
                (0L..6L).map(weekStart::plusDays).toCollection(linkedSetOf()),
                reusable?.days.orEmpty(),
            )
        }
    }
}
