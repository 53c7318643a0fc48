/*
 * Immutable snapshot of what the home screen cards show: battery and tire readings, battery
 * loading and error state, live charging, vehicle finder and charging notification.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.BatteryStatus
import com.telnovel.tesla.model.TirePressureStatus

/**
 * Every field has a default, so HomeCardsUiState() is the empty starting state.
 */
internal data class HomeCardsUiState(
    val batteryStatus: BatteryStatus? = null,
    val tirePressureStatus: TirePressureStatus? = null,
    val batteryLoading: Boolean = false,
    val batteryError: String? = null,
    val liveCharging: LiveChargingUiState = LiveChargingUiState(),
    val vehicleFinder: VehicleFinderUiState = VehicleFinderUiState(),
    val chargingNotification: HomeChargingNotification? = null,
    val notificationPriceEditorId: Long? = null,
    val liveChargingAccount: ChargingDetailAccount? = null,
    val batteryAccount: HomeBatteryAccount? = null
)
