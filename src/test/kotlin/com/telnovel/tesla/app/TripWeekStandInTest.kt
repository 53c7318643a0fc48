/*
 * Builds a week of trip rows from day pages put together out of the stub data file, and checks how
 * WeeklyTripRows merges them. For each pending day, the test keeps the store's visible trips that
 * started on that local date and wraps them in the day JSON that TripJsonCodec decodes. It then
 * feeds the decoded page back through receive. The total trip count must equal the merged row
 * count, and the rows must be in descending start order.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.data.TripDayRead
import com.telnovel.tesla.model.SessionKey
import com.telnovel.tesla.network.JsonDecodeResult
import com.telnovel.tesla.network.TripJsonCodec
import java.io.File
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.backend.StubStore

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class TripWeekStandInTest {
    @Test
    fun weekRowsMergeTheDayPagesTheStandInServes() {
        val store = StubStore(JSONObject(File("stubs/backend/stub-data.json").readText()))
        val zone = store.zone
        // Yesterday, moved back to the Monday on or before it: on a Monday this gives the previous
        // week's Monday.
        val monday = LocalDate.now(zone).minusDays(1).with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
        val owner = WeeklyTripOwner(SessionKey("test", "subject", store.vin, 1L), "issuer", "1")
        var rows = WeeklyTripRows.start(monday, zone, owner, previous = null)
        var expected = 0
        // toList copies the pending days, since rows is replaced inside the loop.
        for (date in rows.pendingDays.toList()) {
            val trips = store.visibleTrips().filter { it.start.atZone(zone).toLocalDate() == date }
            expected += trips.size
            val json = JSONObject().put("schema_version", 1).put("recording_status", store.recordingStatus())
                .put("summary", store.aggregate(trips)).put("items", JSONArray(trips.map { store.tripJson(it) }))
                .put("next_cursor", JSONObject.NULL).put("stale", false)
            // The cast expects a successful decode; any other result throws and fails the test.
            val page = (TripJsonCodec.decodeDay(json.toString()) as JsonDecodeResult.Success).value
            rows = rows.receive(date, TripDayRead(page))
        }
        // Keeps an empty week from passing the count check trivially.
        assertTrue(expected > 0)
        assertEquals(expected, rows.items.size)
        assertTrue(rows.hasConfirmedPages)
        assertEquals(rows.items.sortedByDescending { it.startedAt }, rows.items)
    }
}
