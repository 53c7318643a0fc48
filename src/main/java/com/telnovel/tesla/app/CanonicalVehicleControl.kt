package com.telnovel.tesla.app

import com.telnovel.tesla.model.VehicleControlParameter

/**
 * Mapping from one entity identifier to the actions or recipe that control the same
 * user-facing vehicle function.
 */
private data class CanonicalVehicleControl(
    val identifier: String,
    val displayName: String,
    val group: VehicleControlGroup,
    val actions: List<CanonicalVehicleControlAction> = emptyList(),
    val recipeIdentifier: String? = null,
    val recipeParameters: List<VehicleControlParameter> = emptyList(),
    val homeItem: Boolean = false,
)
