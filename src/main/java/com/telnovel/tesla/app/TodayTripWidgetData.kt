/*
 * Builds and caches the today-and-this-week trip summary shown by the widget.
 * loadTodayTripWidgetSummary takes the day page (fetching it if none is given), then the week
 * aggregate, and hands both to projectTodayTripWidget. Data whose recording status does not permit
 * caching gives null. An access-denial error also gives null. Other failures fall back to the
 * previous summary for the same date and zone, marked stale. toJson and toTodayTripWidgetSummary
 * round-trip that summary, and widgetDigest hashes a scope string.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.data.TeslaRepositoryException
import com.telnovel.tesla.data.TripHistoryRepository
import com.telnovel.tesla.data.deniesTripHistoryAccess
import com.telnovel.tesla.data.permitsTripCache
import com.telnovel.tesla.model.SessionKey
import com.telnovel.tesla.model.TollAggregateStatus
import com.telnovel.tesla.model.TripAggregate
import com.telnovel.tesla.model.TripDayPage
import com.telnovel.tesla.model.TripPeriod
import com.telnovel.tesla.model.TripPeriodResponse
import com.telnovel.tesla.model.TripRecordingStatus
import java.security.MessageDigest
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

private fun TripAggregate.allowsWidgetSummary(): Boolean =
    permitsTripCache(TripRecordingStatus(recordingState, recordingReason, null))

fun TripDayPage.allowsWidgetSummary(): Boolean =
    permitsTripCache(recordingStatus) && summary.allowsWidgetSummary()

internal suspend fun loadTodayTripWidgetSummary(
    repository: TripHistoryRepository,
    session: SessionKey,
    date: TodayTripWidgetDate,
    day: TripDayPage?,
    previous: () -> TodayTripWidgetSummary?,
): TodayTripWidgetSummary? {
    // A day page passed in is used as is, so the repository is only called when the caller has
    // none.
    val usableDay = try {
        day ?: repository.daySummary(session, date.date, date.zone)
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        // If the coroutine was cancelled while the call failed, this throws instead of turning the
        // cancellation into a fallback result.
        currentCoroutineContext().ensureActive()
        if (error.deniesWidgetSummary()) return null
        return previous()?.takeIf { it.date == date }?.copy(stale = true)
    }
    currentCoroutineContext().ensureActive()
    // A day whose recording status forbids caching hides the widget rather than showing partial
    // numbers.
    if (!usableDay.allowsWidgetSummary()) return null
    val week = try {
        repository.aggregate(session, TripPeriod.WEEK, date.monday, date.zone)
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        currentCoroutineContext().ensureActive()
        if (error.deniesWidgetSummary()) return null
        // Reuse the previous summary only if it still carries some weekly data.
        val weekFailure = previous()?.takeIf { retained ->
            retained.date == date && (
                retained.weekTotalKm != null ||
                    retained.weeklyKm.any { it != null }
            )
        }
        // If no retained summary qualifies, today's figures are shown with week null, which leaves
        // the week fields empty and marks the result stale.
        return weekFailure?.copy(stale = true) ?: projectTodayTripWidget(date, usableDay, null)
    }
    currentCoroutineContext().ensureActive()
    // A week payload that fails the caching checks makes the whole result null, even though the
    // day itself was usable.
    return week
        .takeIf { payload ->
            permitsTripCache(payload.recordingStatus) &&
                payload.summary?.allowsWidgetSummary() == true
        }
        ?.let { projectTodayTripWidget(date, usableDay, it) }
}

internal fun projectTodayTripWidget(
    date: TodayTripWidgetDate,
    day: TripDayPage,
    week: TripPeriodResponse?,
): TodayTripWidgetSummary {
    val summary = day.summary
    val toll = summary.toll
    // Bucket keys are ISO dates; fall back to the bucket start in the widget's zone.
    val weekDistances = week
        ?.buckets.orEmpty()
        .mapNotNull { bucket ->
            (
                runCatching { LocalDate.parse(bucket.key) }.getOrNull()
                    ?: bucket.startAt?.atZone(date.zone)?.toLocalDate()
                )?.let { it to bucket.summary.distanceKilometers }
        }
        .associate { (day, kilometers) -> day to kilometers.usableWidgetMetric() }
    // tollIncomplete adds the retryable and pending toll counts, so 2 retryable plus 1 pending
    // gives 3.
    return TodayTripWidgetSummary(
        date = date,
        distanceKm = summary.distanceKilometers.usableWidgetMetric(),
        tollStatus = toll.status,
        tollYuan = toll.totalTollYuan.usableWidgetMetric(),
        tollIncomplete = toll.retryableCount + toll.pendingCount,
        weekTotalKm = week?.summary?.distanceKilometers.usableWidgetMetric(),
        weeklyKm = List(7) { offset ->
            val weekDay = date.monday.plusDays(offset.toLong())
            // Days after today stay null, so on a Wednesday slots 3 to 6 are null; earlier days
            // with no matching bucket are null too.
            if (weekDay > date.date) null else weekDistances[weekDay]
        },
        stale = day.stale || week == null || week.stale,
    )
}

/**
 * Null, NaN, infinite and negative values all become null, so bad figures render as missing rather
 * than wrong.
 */
private fun Double?.usableWidgetMetric(): Double? =
    takeIf { it != null && it.isFinite() && it >= 0.0 }

/**
 * Encoding the three values as a JSON array quotes each one, so distinct triples give distinct
 * strings before hashing.
 */
internal fun widgetAppearanceScope(
    environment: String,
    account: String,
    vin: String,
): String = JSONArray(listOf(environment, account, vin)).toString().widgetDigest()

/**
 * The result is lowercase hex, two characters per byte, 64 characters in all.
 */
internal fun String.widgetDigest(): String = MessageDigest.getInstance("SHA-256")
    .digest(toByteArray(Charsets.UTF_8))
    .joinToString("") { byte -> "%02x".format(byte) }

private fun Exception.deniesWidgetSummary(): Boolean =
    this is TeslaRepositoryException && deniesTripHistoryAccess(reasonCode)

internal fun TodayTripWidgetSummary.toJson(): JSONObject = JSONObject()
    .put("date", date.date.toString())
    .put("zone", date.zone.id)
    .put("distanceKm", distanceKm ?: JSONObject.NULL)
    .put("tollStatus", tollStatus.name)
    .put("tollYuan", tollYuan ?: JSONObject.NULL)
    .put("tollIncomplete", tollIncomplete)
    .put("weekTotalKm", weekTotalKm ?: JSONObject.NULL)
    .put("weeklyKm", JSONArray(weeklyKm))
    .put("stale", stale)

@Throws(JSONException::class)
internal fun JSONObject.toTodayTripWidgetSummary(date: TodayTripWidgetDate): TodayTripWidgetSummary? {
    // A stored summary for another date or zone is rejected, so yesterday's cache is never shown
    // today; missing keys throw JSONException.
    if (getString("date") != date.date.toString() || getString("zone") != date.zone.id) return null
    val weeklyKm = getJSONArray("weeklyKm")
    // An unknown tollStatus name makes valueOf throw; a weeklyKm array shorter than seven leaves
    // the extra days null.
    return TodayTripWidgetSummary(
        date = date,
        distanceKm = metric("distanceKm"),
        tollStatus = TollAggregateStatus.valueOf(getString("tollStatus")),
        tollYuan = metric("tollYuan"),
        tollIncomplete = getInt("tollIncomplete"),
        weekTotalKm = metric("weekTotalKm"),
        weeklyKm = List(7) { index -> weeklyKm.opt(index).let { (it as? Number)?.toDouble().usableWidgetMetric() } },
        stale = getBoolean("stale"),
    )
}

/**
 * JSONObject.NULL, a missing key or a non-numeric value all give null.
 */
private fun JSONObject.metric(key: String): Double? = opt(key)
    .let { (it as? Number)?.toDouble() }.usableWidgetMetric()
