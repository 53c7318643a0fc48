/*
 * Describes one control input by key and type, with optional numeric bounds and choices.
 */
package com.telnovel.tesla.model

data class VehicleControlParameter(
    val key: String,
    val type: VehicleControlParameterType,
    val minimum: Double? = null,
    val maximum: Double? = null,
    val options: List<String> = emptyList()
)
