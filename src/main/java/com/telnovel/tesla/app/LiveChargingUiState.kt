/*
 * Immutable snapshot of the live charging screen, including phase, latest status, recent samples,
 * realtime mode, staleness, errors and price-editor save progress.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.ChargingSample
import com.telnovel.tesla.model.CurrentChargingStatus
import java.time.Instant

/**
 * Defaults describe an idle, paused screen with no data, no error and the price editor hidden.
 */
internal data class LiveChargingUiState(
    val phase: ChargingContentPhase = ChargingContentPhase.IDLE,
    val status: CurrentChargingStatus? = null,
    val recentSamples: List<ChargingSample> = emptyList(),
    val realtimeMode: ChargingRealtimeMode = ChargingRealtimeMode.PAUSED,
    val stale: Boolean = false,
    val lastSuccessfulAt: Instant? = null,
    val errorMessage: String? = null,
    val requestedSessionId: String? = null,
    val priceEditorInitiallyVisible: Boolean = false,
    val priceSaveState: ChargingPriceSaveState = ChargingPriceSaveState.IDLE,
    val priceSaveError: String? = null
)
