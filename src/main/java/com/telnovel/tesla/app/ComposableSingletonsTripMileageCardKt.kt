/*
 * Holds a preview lambda that renders TripMileageCard with a fixed week of sample mileage, so the
 * card can be viewed without live trip data.
 */
package com.telnovel.tesla.app

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telnovel.tesla.model.SpeedUnitPreference
import com.telnovel.tesla.model.TripPeriod
import java.time.LocalDate

internal object ComposableSingletonsTripMileageCard {
    /**
     * The three lists line up by index, one entry per day, and the first argument matches their
     * sum: 2 + 410 + 3 + 4 = 419.
     */
    internal val sampleWeekPreview: @Composable () -> Unit = {
        TripMileageCard(
            419.0, listOf(2.0, 410.0, 3.0, 4.0, 0.0, 0.0, 0.0), listOf(
                "一",
                "二",
                "三",
                "四",
                "今",
                "六",
                "日"
            ), listOf(
                LocalDate.of(2026, 10, 5),
                LocalDate.of(2026, 10, 6),
                LocalDate.of(2026, 10, 7),
                LocalDate.of(2026, 10, 8),
                LocalDate.of(2026, 10, 9),
                LocalDate.of(2026, 10, 10),
                LocalDate.of(2026, 10, 11)
            ), TripPeriod.WEEK, SpeedUnitPreference.KILOMETERS_PER_HOUR, Modifier.padding(8.dp)
        )
    }
}
