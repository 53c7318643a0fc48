/*
 * Three battery tones declared as NORMAL, LOW, CRITICAL, so their ordinals rise in that order.
 */
package com.telnovel.tesla.app

enum class IvoryScaleBatteryTone {
    NORMAL,
    LOW,
    CRITICAL
}
