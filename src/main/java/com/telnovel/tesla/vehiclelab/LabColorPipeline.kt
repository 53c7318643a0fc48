/*
 * Groups a tone-mapper name, an exposure divisor and the pearl-white paint finish for each model.
 */
package com.telnovel.tesla.vehiclelab

data class LabColorPipeline(
    val toneMapper: String,
    val exposureDivisor: Float,
    val pearlWhiteByModel: Map<String, LabPaintFinish>
)
