/*
 * Builds a cabin-climate state whose heating flag is true only when both temperatures are finite
 * numbers and the target is more than half a degree above the inside reading.
 */
package com.telnovel.tesla.vehiclelab

data class LabCabinClimate(val enabled: Boolean, val heating: Boolean) {
    companion object {
        fun fromTemperatures(
            enabled: Boolean,
            targetCelsius: Any?,
            insideCelsius: Any?,
        ): LabCabinClimate {
            val target = (targetCelsius as? Number)?.toDouble()?.takeIf(Double::isFinite)
            val inside = (insideCelsius as? Number)?.toDouble()?.takeIf(Double::isFinite)
            // Example: target 22 and inside 21.4 gives heating; inside 21.5 does not, because 22 >
            // 22.0 fails.
            val heating = target != null && inside != null && target > inside + 0.5
            return LabCabinClimate(enabled, heating)
        }
    }
}
