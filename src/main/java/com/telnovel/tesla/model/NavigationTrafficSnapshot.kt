/*
 * Holds route length in meters, optional traveled distance, and traffic sections.
 */
package com.telnovel.tesla.model

data class NavigationTrafficSnapshot(
    val totalMeters: Double,
    val traveledMeters: Double?,
    val segmented: Boolean,
    val sections: List<NavigationTrafficSection>,
)
