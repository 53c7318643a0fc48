/*
 * Three battery tones whose declaration order fixes their ordinals and compareTo order.
 */
package com.telnovel.tesla.app

internal enum class RavineBatteryTone {
    NORMAL,
    LOW,
    CRITICAL,
}
