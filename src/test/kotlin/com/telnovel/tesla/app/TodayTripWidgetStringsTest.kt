/*
 * Checks the zh-CN text that WidgetStrings builds for the today-trip widget, with kilometers as
 * the unit.
 */
package com.telnovel.tesla.app

import androidx.test.core.app.ApplicationProvider
import com.telnovel.tesla.model.SpeedUnitPreference
import com.telnovel.tesla.model.TollAggregateStatus
import java.time.LocalDate
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, qualifiers = "zh-rCN")
class TodayTripWidgetStringsTest {
    private fun strings(summary: TodayTripWidgetSummary?) =
        WidgetStrings(ApplicationProvider.getApplicationContext(), SpeedUnitPreference.KILOMETERS_PER_HOUR, summary)

    @Test
    fun cachedPartialTollNamesTheTripsLeftOutAndDistancesRound() {
        // A stale summary with a PARTIAL toll status, a toll of 12.5 and two trips left out of it.
        val summary = TodayTripWidgetSummary(
            TodayTripWidgetDate(LocalDate.of(2026, 3, 4), ZoneId.of("Asia/Shanghai")), 37.5,
            TollAggregateStatus.PARTIAL, 12.5, 2, 123.4, List(7) { null }, stale = true,
        )
        // The toll line joins a cache marker, the toll with two decimals, and the count of trips
        // not counted.
        assertEquals("缓存 · 通行费 ¥12.50 · 2 段行程未计入", strings(summary).toll)
        // 37.5 rounds up to 38 and gets the unit appended; a null distance shows a dash.
        assertEquals("38 km", strings(summary).distanceWithUnit(37.5))
        assertEquals("—", strings(summary).distanceWithUnit(null))
        // With no summary, the toll line falls back to the toll-unavailable string resource.
        assertEquals(strings(null).text(com.telnovel.tesla.R.string.today_trip_widget_toll_unavailable), strings(null).toll)
    }
}
