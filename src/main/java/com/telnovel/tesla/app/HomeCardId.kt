/*
 * Gives each home card a stable string id and a priority ranging from 0 to 500.
 */
package com.telnovel.tesla.app

internal enum class HomeCardId(
    val stableId: String,
    val priority: Int,
) {
    VEHICLE_CONTROL("home.vehicle-control", 0),
    LIVE_CHARGING("home.live-charging", 150),
    VEHICLE_FINDER("home.vehicle-finder", 155),
    BATTERY_HEALTH("home.battery-health", 390),
    TIRE_PRESSURE("home.tire-pressure", 400),
    PAGE_BACKGROUND("home.page-background", 500),
}
