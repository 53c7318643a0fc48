package com.telnovel.tesla.vehiclelab

/**
 * The generated equals and hashCode compare these arrays by identity, not contents.
 */
data class ControlTarget(
    val entityName: String,
    val rotation: FloatArray,
    val translation: FloatArray,
)
