/*
 * Immutable state for one charging session's detail screen: load phase, loaded detail and errors,
 * sample loading, and price editing and saving.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.ChargingEvent
import com.telnovel.tesla.model.ChargingSessionDetail

/**
 * Only sessionId is required; a fresh state starts idle, with nothing loaded, no errors and no
 * save in progress.
 */
internal data class ChargingDetailUiState(
    val sessionId: String,
    val phase: ChargingContentPhase = ChargingContentPhase.IDLE,
    val detail: ChargingSessionDetail? = null,
    val stale: Boolean = false,
    val errorMessage: String? = null,
    val samplesLoading: Boolean = false,
    val samplesErrorMessage: String? = null,
    val priceEditorInitiallyVisible: Boolean = false,
    val priceSaveState: ChargingPriceSaveState = ChargingPriceSaveState.IDLE,
    val priceSaveError: String? = null,
    val requestedVinMismatch: Boolean = false,
    val initialSummary: ChargingEvent? = null
)
