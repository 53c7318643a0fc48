/*
 * Holds one vehicle control as prepared for display: its availability, wake and scope needs, named
 * actions, recipe inputs and latest state.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.VehicleControlParameter

/**
 * As a data class, equality and copy cover every field, including the untyped state.
 */
internal data class RenderedVehicleControl(
    val identifier: String,
    val displayName: String,
    val group: VehicleControlGroup,
    val available: Boolean,
    val unavailableReason: String?,
    val requiresWake: Boolean,
    val requiredScopes: Set<String>,
    val actions: Map<String, RenderedVehicleControlAction>,
    val recipeIdentifier: String?,
    val recipeParameters: List<VehicleControlParameter>,
    val homeItem: Boolean,
    val state: Any?,
    val stateFresh: Boolean,
)
