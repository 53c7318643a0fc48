/*
 * Renders the charging history screen in the IDE preview with fixed data, so it needs no network
 * or live clock. The preview function wraps the screen in the app theme and passes it a hand-built
 * day state, a no-op back handler and the pinned instant as `now`. The fixture functions build
 * that state: a summary of two sessions, one completed event in the list and one in-progress event
 * passed separately. The numbers are chosen to agree with each other, so the totals shown match
 * the events.
 */
package com.telnovel.tesla.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.tooling.preview.Preview

import com.telnovel.tesla.model.ChargingEvent
import com.telnovel.tesla.model.ChargingPeriod
import com.telnovel.tesla.model.ChargingSummary
import com.telnovel.tesla.model.ChargingTelemetry
import com.telnovel.tesla.ui.theme.MaodouTheme

import java.time.Instant

/**
 * Fixed instant used as the screen's `now` and the active event's lastUpdatedAt, so the preview
 * renders the same on every run instead of following the wall clock.
 */
private val ChargingHistoryPreviewNow: Instant = Instant.parse("2026-09-22T12:00:00Z")

@Preview
@Composable
private fun ChargingHistoryDayIosParityPreview() {
    // remember keeps one adapter instance across recompositions, so the screen does not receive a
    // new adapter on every pass; the empty lambda given to it does nothing.
    val adapter = remember { ChargingFeatureAdapter({}) }
    MaodouTheme {
        // The same constant goes to `now` and to the active event's lastUpdatedAt, so the elapsed
        // and updated times agree.
        ChargingHistoryFeatureScreen(
            state = chargingHistoryDayPreviewFixture(),
            adapter = adapter,
            onBack = {},
            now = ChargingHistoryPreviewNow
        )
    }
}

/**
 * Arguments are positional, so a change in the order of ChargingHistoryUiState's parameters would
 * silently move the booleans and the null into other fields. sessionCount 2 counts the completed
 * and the active event, and 18.6 kWh is the completed event's 18.6 plus the active event's 0.0.
 */
private fun chargingHistoryDayPreviewFixture(): ChargingHistoryUiState =
    ChargingHistoryUiState(
        ChargingPeriod.DAY,
        0,
        "9月22日 周二",
        false,
        ChargingContentPhase.CONTENT,
        ChargingSummary(
            sessionCount = 2,
            totalKilowattHours = 18.6,
            totalCost = 0.0,
            currency = "CNY",
            startDate = "2026-09-22",
            endDate = "2026-09-23",
            lastChargedAt = Instant.parse("2026-09-22T09:35:00Z")
        ),
        listOf(completedChargingHistoryPreviewEvent()),
        activeChargingHistoryPreviewEvent(),
        false,
        null,
        false,
        false
    )

/**
 * The finished session ran from 00:15 to 01:02, which is 47 minutes, and was last updated 30 s
 * after it ended; its 18.6 kWh is the whole summary total.
 */
private fun completedChargingHistoryPreviewEvent(): ChargingEvent =
    ChargingEvent(
        eventId = "preview-completed",
        startedAt = Instant.parse("2026-09-22T00:15:00Z"),
        endedAt = Instant.parse("2026-09-22T01:02:00Z"),
        estimatedEndAt = null,
        energyKilowattHours = 18.6,
        integratedEnergyKilowattHours = null,
        integratedAt = null,
        averagePowerKilowatts = null,
        lossEnergyKilowattHours = null,
        legacyCost = null,
        electricityUnitPrice = null,
        totalCost = 0.0,
        electricityPriceSource = null,
        currency = "CNY",
        locationName = "上海徐汇充电站",
        vehicleName = "Model 3",
        vin = "PREVIEWVIN00000001",
        invoiceAvailable = false,
        source = "fleet_api",
        lastUpdatedAt = Instant.parse("2026-09-22T01:02:30Z"),
        chargingState = "Complete",
        status = "completed",
        charging = false,
        incomplete = false,
        telemetry = ChargingTelemetry(
            21.0,
            72.0,
            null,
            18.6,
            0.0,
            122.0,
            32.0,
            0.0,
            null,
            null,
            null
        )
    )

/**
 * In-progress counterpart: endedAt is null and charging is true. Its start matches the
 * summary's lastChargedAt, and against the preview's now it has run 2 h 25 min.
 */
private fun activeChargingHistoryPreviewEvent(): ChargingEvent =
    ChargingEvent(
        eventId = "preview-active",
        startedAt = Instant.parse("2026-09-22T09:35:00Z"),
        endedAt = null,
        estimatedEndAt = Instant.parse("2026-09-22T12:40:00Z"),
        energyKilowattHours = 0.0,
        integratedEnergyKilowattHours = null,
        integratedAt = null,
        averagePowerKilowatts = null,
        lossEnergyKilowattHours = null,
        legacyCost = null,
        electricityUnitPrice = null,
        totalCost = null,
        electricityPriceSource = null,
        currency = "CNY",
        locationName = null,
        vehicleName = "Model Y",
        vin = "PREVIEWVIN00000002",
        invoiceAvailable = false,
        source = "fleet_api",
        lastUpdatedAt = ChargingHistoryPreviewNow,
        chargingState = "Charging",
        status = "in_progress",
        charging = true,
        incomplete = false,
        telemetry = ChargingTelemetry(
            54.0,
            null,
            54.0,
            0.0,
            null,
            null,
            null,
            0.0,
            null,
            null,
            null
        )
    )
