/*
 * Lists the stages of a BLE link, including failure.
 */
package com.telnovel.tesla.vehicleble

enum class TeslaBleLinkPhase {
    IDLE,
    SCANNING,
    CONNECTING,
    DISCOVERING_GATT,
    READY,
    DISCONNECTING,
    DISCONNECTED,
    FAILED,
}
