/*
 * Speed limit breathing levels; NONE keeps scale 1 with zero duration.
 */
package com.telnovel.tesla.app

enum class DashboardSpeedLimitBreathingMode(
    val maximumScale: Float,
    val durationMilliseconds: Int,
) {
    NONE(1f, 0),
    LOW(1.08f, 1_000),
    HIGH(1.15f, 400),
}
