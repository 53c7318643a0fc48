/*
 * Holds a node's translation, rotation quaternion and scale, defaulting to identity.
 */
package com.telnovel.tesla.vehiclelab

internal data class NodePose(
    val translation: FloatArray = floatArrayOf(0f, 0f, 0f),
    val rotation: FloatArray = floatArrayOf(0f, 0f, 0f, 1f),
    val scale: FloatArray = floatArrayOf(1f, 1f, 1f),
)
