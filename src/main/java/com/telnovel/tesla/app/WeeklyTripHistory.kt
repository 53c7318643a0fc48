/*
 * Loads one week of trip history by launching the week aggregate and one request per pending day
 * as concurrent children of one scope, each reporting through its own callback as soon as it
 * finishes. Request errors become values (a failed Result or a day read carrying the error), so
 * one failed request does not cancel the others. The merge function combines the per-day trip
 * lists into one list.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.data.TeslaRepositoryException
import com.telnovel.tesla.data.TripDayRead
import com.telnovel.tesla.data.TripHistoryRepository
import com.telnovel.tesla.model.TripPeriod
import com.telnovel.tesla.model.TripPeriodResponse
import com.telnovel.tesla.model.TripSummary
import java.time.Instant
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

internal suspend fun fetchWeeklyTripHistory(
    repository: TripHistoryRepository,
    rows: WeeklyTripRows,
    forceRefresh: Boolean,
    onAggregate: (Result<TripPeriodResponse>) -> Unit,
    onDay: (LocalDate, TripDayRead) -> Unit
) {
    // Returns only after the aggregate and every day request have completed.
    coroutineScope {
        val sessionKey = rows.owner.sessionKey
        launch {
            val result = try {
                val response = repository.aggregate(sessionKey, TripPeriod.WEEK, rows.weekStart, rows.timeZone, forceRefresh)
                // A response for another period is reported as a failure.
                if (response.period != TripPeriod.WEEK) {
                    throw TeslaRepositoryException("trip_history_period_mismatch")
                }
                Result.success(response)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Result.failure(e)
            }
            // Skips the callback if the scope was cancelled while the request ran.
            ensureActive()
            onAggregate(result)
        }
        rows.pendingDays.forEach { date ->
            launch {
                // A failed day is reported as a read without results carrying the error.
                val read = try {
                    repository.dayWithPartialResults(sessionKey, date, rows.timeZone, forceRefresh)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    TripDayRead(null, e)
                }
                ensureActive()
                onDay(date, read)
            }
        }
    }
}

internal fun mergeWeeklyTripSummaries(days: List<List<TripSummary>>): List<TripSummary> = days
    .asSequence()
    .flatten()
    .associateBy(TripSummary::tripId)
    .values
    .sortedWith(compareByDescending<TripSummary> { it.startedAt ?: Instant.EPOCH }.thenByDescending { it.tripId })
