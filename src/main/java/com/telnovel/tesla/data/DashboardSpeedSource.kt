/*
 * Names the speed feed to show; HOLD is chosen when the selected feed has no speed.
 */
package com.telnovel.tesla.data

internal enum class DashboardSpeedSource {
    BLUETOOTH,
    GPS,
    HOLD
}
