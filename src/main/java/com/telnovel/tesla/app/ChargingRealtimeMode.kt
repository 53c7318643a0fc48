/*
 * Modes for live charging updates: streaming, ten-second fallback polling, or paused.
 */
package com.telnovel.tesla.app

enum class ChargingRealtimeMode {
    STREAMING,
    FALLBACK_POLLING_10_SECONDS,
    PAUSED,
}
