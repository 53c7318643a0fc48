/*
 * Turns material values read from the model into fixed render-side surface settings: tire albedo
 * is scaled and clamped, and glass opacity and roughness are chosen by glass group and source
 * opacity.
 */
package com.telnovel.tesla.vehiclelab

import kotlin.ranges.coerceIn

internal object LabSurfaceFinish {
    /**
     * Example: source 0.015 gives 0.06, which is kept; 0.005 gives 0.02, which is raised to 0.045.
     */
    fun tireAlbedo(source: Float): Float = (source * 4.0f).coerceIn(0.045f, 0.08f)

    // Glass opacity is quantised to 8-bit alpha steps.
    fun glassOpacity(group: String?, sourceOpacity: Float): Float {
        if (sourceOpacity <= 0f) return 0f
        if (group == "roofGlass") return 200f / 255f
        return if (sourceOpacity > 0.82f) 220f / 255f else 200f / 255f
    }

    fun glassRoughness(group: String?, sourceOpacity: Float): Float = when {
        group == "roofGlass" -> 0.30f
        group == "frontWindshield" && sourceOpacity <= 0.82f -> 0.30f
        else -> 0.20f
    }

    const val glassTint = 0.035f
    const val glassSpecular = 0.25f
}
