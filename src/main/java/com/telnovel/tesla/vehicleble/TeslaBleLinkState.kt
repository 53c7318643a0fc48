/*
 * Immutable snapshot of a BLE link whose defaults describe an idle link with undetermined
 * Bluetooth availability, no VIN or address, and no failure.
 */
package com.telnovel.tesla.vehicleble

data class TeslaBleLinkState(
    val phase: TeslaBleLinkPhase = TeslaBleLinkPhase.IDLE,
    val availability: BluetoothAvailability = BluetoothAvailability.NOT_DETERMINED,
    val vin: String? = null,
    val remoteAddress: String? = null,
    val failureCode: String? = null,
    val retryable: Boolean = false,
    val reconnectAttempt: Int = 0,
    val connectionAttemptId: Int = 0,
)
