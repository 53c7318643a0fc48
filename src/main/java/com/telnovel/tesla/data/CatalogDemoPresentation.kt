/*
 * Immutable record of one demo guidance step: timing, maneuver, road, instruction, speed limit,
 * junction asset, lanes and signals.
 */
package com.telnovel.tesla.data

data class CatalogDemoPresentation(
    val atSeconds: Double,
    val maneuverType: String,
    val maneuverMeters: Double,
    val roadName: String,
    val instruction: String,
    val speedLimit: Int,
    val junctionAssetName: String?,
    val hasLanes: Boolean,
    val leftSignal: Boolean,
    val rightSignal: Boolean,
)
