/*
 * Names two orientations, each with a lowercase wire name and a display label.
 */
package com.telnovel.tesla.app

internal enum class DashboardDirection(
    val wireName: String,
    val label: String
) {
    LANDSCAPE(wireName = "landscape", label = "横屏"),
    PORTRAIT(wireName = "portrait", label = "竖屏")
}
