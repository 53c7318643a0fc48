/*
 * Keeps today's trip summary in TodayTripWidgetStore in sync for one selected scope. select
 * records the scope and the epoch the store returns. refresh launches one coroutine that loads
 * today's summary from the repository and saves it under that epoch. invalidateSummary saves an
 * empty summary instead. refresh does nothing until select has set both scope and epoch.
 */
package com.telnovel.tesla.app

import android.content.Context
import android.os.SystemClock
import com.telnovel.tesla.data.TripHistoryRepository
import com.telnovel.tesla.model.TripDayPage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

internal class TodayTripWidgetUpdates(
    private val context: Context,
    private val scope: CoroutineScope,
    private val repository: TripHistoryRepository
) {
    private var selected: TodayTripWidgetScope? = null
    private var epoch: String? = null
    private var job: Job? = null
    private var inFlightDate: TodayTripWidgetDate? = null
    private var lastCompletedDate: TodayTripWidgetDate? = null
    private var lastCompletedAt = 0L

    fun select(widgetScope: TodayTripWidgetScope?) {
        val nextEpoch = TodayTripWidgetStore.selectScope(context, widgetScope)
        // selectScope runs on every call, but state resets only when the scope or epoch changes,
        // so reselecting keeps the 15-second throttle.
        if (selected == widgetScope && epoch == nextEpoch) return
        stopRefreshing()
        selected = widgetScope
        epoch = nextEpoch
        lastCompletedDate = null
    }

    fun stopRefreshing() {
        job?.cancel()
        job = null
        inFlightDate = null
    }

    fun invalidateSummary() {
        val activeEpoch = epoch ?: return
        lastCompletedDate = null
        // Cancelling first means a running job fails its isActive check and cannot overwrite the
        // cleared summary.
        stopRefreshing()
        val clearedAt = TodayTripWidgetDate.current()
        TodayTripWidgetStore.saveSummary(context, activeEpoch, clearedAt, null)
    }

    fun refresh(recentDay: Pair<TodayTripWidgetDate, TripDayPage>? = null) {
        val activeScope = selected ?: return
        val activeEpoch = epoch ?: return
        val today = TodayTripWidgetDate.current()
        val now = SystemClock.elapsedRealtime()
        // A second refresh for the same day while a job runs does nothing; a new day starts a new
        // job.
        if (inFlightDate == today && job?.isActive == true) return
        // Skip when today's summary was saved less than 15 seconds ago.
        if (lastCompletedDate == today && now - lastCompletedAt < 15_000L) return
        stopRefreshing()
        inFlightDate = today
        job = scope.launch {
            // The caller's page seeds the load only when it is for today.
            val seed = recentDay?.takeIf { it.first == today }?.second
            val summary = loadTodayTripWidgetSummary(
                repository,
                activeScope.session,
                today,
                seed
            ) { TodayTripWidgetStore.readSummary(context, today, activeEpoch) }
            // The throttle starts only when the store reports that the save worked.
            if (isActive && TodayTripWidgetStore.saveSummary(context, activeEpoch, today, summary)) {
                lastCompletedDate = today
                lastCompletedAt = SystemClock.elapsedRealtime()
            }
        }
    }
}
