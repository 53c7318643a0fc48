package com.telnovel.tesla.app

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.telnovel.tesla.model.DrivingEventCounts
import com.telnovel.tesla.model.MetricAvailability
import com.telnovel.tesla.model.MetricAvailabilityState
import com.telnovel.tesla.model.PageBackgroundPreference
import com.telnovel.tesla.model.SpeedUnitPreference
import com.telnovel.tesla.model.TripDetail
import com.telnovel.tesla.model.TripDrivingSummary
import com.telnovel.tesla.model.TripEndpoint
import com.telnovel.tesla.model.TripSummary
import com.telnovel.tesla.model.TripToll
import com.telnovel.tesla.ui.theme.MaodouTheme
import java.time.Instant

// A capture is only usable when both of its dimensions are positive.
fun isUsableTripDetailCapture(width: Int, height: Int): Boolean {
    // For example, 0 by 800 or 800 by -1 is rejected.
    return width > 0 && height > 0
}

// Renders the trip detail content on the themed page background with no-op callbacks, for previews.
@Composable
private fun TripDetailPreviewContent(
    detail: TripDetail,
    speedUnit: SpeedUnitPreference = SpeedUnitPreference.KILOMETERS_PER_HOUR,
) {
    MaodouTheme {
        // A fixed background preference keeps every preview on the same page background.
        SelectedPageBackgroundSurface(PageBackgroundPreference("asset-02"), Modifier.fillMaxSize()) {
            // The empty lambdas make every user action in the preview do nothing.
            TripDetailContent(
                TripDetailFeatureState("preview-detail", detail, false, null),
                "PREVIEWVIN0000001",
                true,
                speedUnit,
                null,
                Modifier,
                {},
                {},
                {},
                {},
            )
        }
    }
}

/**
 * The fixture mixes complete metrics with one unavailable metric and null event counts, so the
 * preview renders both filled and missing values.
 */
private fun tripDetailPreviewFixture(): TripDetail {
    // Complete metrics count as one available sample out of one; anything else as none.
    fun availability(state: MetricAvailabilityState): MetricAvailability =
        MetricAvailability(state, if (state == MetricAvailabilityState.COMPLETE) 1 else 0, 1, null)

    // 2640.0 is the 44 minutes between the two instants, and 35.8 over 44/60 of an hour gives
    // about 48.8 per hour. The 9.0 equals 81.0 minus 72.0.
    return TripDetail(
        TripSummary(
            "preview-detail",
            "fleet",
            "completed",
            Instant.parse("2026-09-22T00:18:00Z"),
            Instant.parse("2026-09-22T01:02:00Z"),
            TripEndpoint(31.2304, 121.4737, "上海中心大厦"),
            TripEndpoint(31.1443, 121.8083, "浦东国际机场"),
            35.8,
            2640.0,
            48.8,
            81.0,
            72.0,
            9.0,
            null,
            null,
            63.0,
            mapOf(
                "duration_seconds" to availability(MetricAvailabilityState.COMPLETE),
                "distance_km" to availability(MetricAvailabilityState.COMPLETE),
                "average_speed_kmh" to availability(MetricAvailabilityState.COMPLETE),
                "battery_used_percentage_points" to availability(MetricAvailabilityState.COMPLETE),
                "hard_acceleration" to availability(MetricAvailabilityState.COMPLETE),
                "hard_deceleration" to availability(MetricAvailabilityState.COMPLETE),
                "hard_turn" to availability(MetricAvailabilityState.COMPLETE),
                "left_turn_signal" to availability(MetricAvailabilityState.COMPLETE),
                "right_turn_signal" to availability(MetricAvailabilityState.UNAVAILABLE),
                "brake_application" to availability(MetricAvailabilityState.COMPLETE),
            ),
            TripToll("completed", 0.0, null, "amap"),
            TripDrivingSummary("partial", DrivingEventCounts(0, 1, null, 2, 4, 3, null), null, null, null),
        ),
        emptyList(),
        false,
    )
}
