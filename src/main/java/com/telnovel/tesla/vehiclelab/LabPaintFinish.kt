/*
 * Groups paint material parameters; the defaults give no metal and no clear coat.
 */
package com.telnovel.tesla.vehiclelab

data class LabPaintFinish(
    val roughnessScale: Float = 1f,
    val metallicWeight: Float = 0f,
    val clearCoat: Float = 0f,
    val clearCoatRoughness: Float = 0.10f
)
