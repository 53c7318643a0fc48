/*
 * Holds rim material parameters; forWheel sets only the textured colour gain from the wheel
 * identifier and keeps the default roughness and metallic weight, and unknown identifiers get a
 * gain of 16.
 */
package com.telnovel.tesla.vehiclelab

data class LabRimFinish(
    val texturedColorGain: Float = 16f,
    val minimumRoughness: Float = 0.55f,
    val metallicWeight: Float = 0.50f
) {
    companion object {
        fun forWheel(identifier: String): LabRimFinish {
            val gain = when (identifier) {
                "apollo-19-cap-kit" -> 1f
                "zerog" -> 8f
                "helix-v2-20", "helix-v2-20-dark", "pinwheel-no-cap" -> 6f
                "glider-18" -> 32f
                else -> 16f
            }
            return LabRimFinish(texturedColorGain = gain)
        }
    }
}
