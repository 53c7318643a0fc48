/*
 * Stretch of route between two meter offsets, tagged with an integer traffic condition.
 */
package com.telnovel.tesla.model

data class NavigationTrafficSection(
    val startMeters: Double,
    val endMeters: Double,
    val condition: Int,
)
