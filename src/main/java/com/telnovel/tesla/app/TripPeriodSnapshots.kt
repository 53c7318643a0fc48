/*
 * Keeps a least-recently-used cache of at most 24 trip snapshots for one owner and the currently
 * mounted window. Callers mount an owner and window first; the confirm methods then store only
 * complete, fresh results whose recording status permits caching. Switching owner drops every
 * snapshot. Aggregate and week rows for the same window merge into a single snapshot.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.data.permitsTripCache
import com.telnovel.tesla.model.TripDayPage
import com.telnovel.tesla.model.TripPeriod
import com.telnovel.tesla.model.TripPeriodResponse

internal class TripPeriodSnapshots {
    private var mountedWindow: TripPeriodWindow? = null
    private var owner: TripPeriodOwner? = null

    // Access-ordered, so the least recently used window is evicted first.
    private val entries =
        LinkedHashMap<TripPeriodWindow, TripPeriodSnapshot>(
            MAX_PERIODS,
            0.75f,
            true,
        )

    /**
     * Returns true only when the owner changed. A change clears the snapshots and the mounted
     * window, so nothing from the previous owner is kept.
     */
    fun selectOwner(value: TripPeriodOwner?): Boolean {
        if (owner == value) return false
        owner = value
        reset()
        return true
    }

    fun mount(
        owner: TripPeriodOwner,
        window: TripPeriodWindow,
    ): Boolean {
        selectOwner(owner)
        // An owner change has already nulled mountedWindow, so preserved is false in that case.
        val preserved = mountedWindow == window
        mountedWindow = window
        return preserved
    }

    fun restore(window: TripPeriodWindow): TripPeriodSnapshot? =
        entries[window]

    fun confirmDay(
        window: TripPeriodWindow,
        day: TripDayPage,
    ) {
        // Only a fully paged day, with no next cursor, from a DAY window that is neither stale nor
        // barred by its recording status gets stored.
        if (window.period != TripPeriod.DAY || day.stale || day.nextCursor != null || !permitsTripCache(day.recordingStatus)) {
            return
        }
        remember(window, TripPeriodSnapshot(day = day))
    }

    fun confirmAggregate(
        window: TripPeriodWindow,
        aggregate: TripPeriodResponse,
    ) {
        if (window.period == TripPeriod.DAY || aggregate.period != window.period || aggregate.stale || !permitsTripCache(aggregate.recordingStatus)) {
            return
        }
        // Carries over existing week rows, so the aggregate and the week can be confirmed in
        // either order.
        remember(
            window,
            TripPeriodSnapshot(
                aggregate = aggregate,
                week = entries[window]?.week,
            ),
        )
    }

    fun confirmWeek(
        window: TripPeriodWindow,
        week: WeeklyTripRows,
    ) {
        // The week rows must match the window's anchor and zone, belong to the current
        // authorization and have confirmed pages.
        if (window.period != TripPeriod.WEEK || week.weekStart != window.anchor || week.timeZone != window.zone || week.owner != owner?.authorization || !week.hasConfirmedPages) {
            return
        }
        remember(
            window,
            TripPeriodSnapshot(
                aggregate = entries[window]?.aggregate,
                week = week,
            ),
        )
    }

    fun reset() {
        clearSnapshots()
        mountedWindow = null
    }

    fun clearSnapshots() {
        entries.clear()
    }

    /**
     * For windows that carry place names, an entry keeps only its aggregate and drops its day and
     * week data. Entries without an aggregate are removed through the iterator.
     */
    fun invalidatePlaceNames() {
        val entriesToChange = entries.entries.iterator()
        while (entriesToChange.hasNext()) {
            val entry = entriesToChange.next()
            if (!entry.key.period.includesPlaceNames()) continue
            val aggregate = entry.value.aggregate
            if (aggregate == null) {
                entriesToChange.remove()
            } else {
                entry.setValue(TripPeriodSnapshot(aggregate = aggregate))
            }
        }
    }

    private fun remember(
        window: TripPeriodWindow,
        snapshot: TripPeriodSnapshot,
    ) {
        // A null owner, or one without reuse fields, stores nothing, and neither does any window
        // other than the mounted one.
        if (owner?.canReuseSnapshots != true || mountedWindow != window) return
        entries[window] = snapshot
        if (entries.size > MAX_PERIODS) {
            // Access order puts the least recently read or written window first, so the 25th entry
            // evicts it.
            entries.remove(entries.keys.first())
        }
    }

    private companion object {
        const val MAX_PERIODS = 24
    }
}

/**
 * invalidatePlaceNames uses this to choose which windows to strip.
 */
fun TripPeriod.includesPlaceNames(): Boolean =
    this == TripPeriod.DAY || this == TripPeriod.WEEK
