/*
 * Two temperature modes, each carrying its own display title string.
 */
package com.telnovel.tesla.app

internal enum class VehicleTemperatureMode(val title: String) {
    SET("设置温度"),
    KEEP("保持温度"),
}
