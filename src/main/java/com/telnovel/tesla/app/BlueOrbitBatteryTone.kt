/*
 * Names three battery levels, ordered from normal to critical.
 */
package com.telnovel.tesla.app

enum class BlueOrbitBatteryTone {
    NORMAL,
    LOW,
    CRITICAL,
}
