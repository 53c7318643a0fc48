/*
 * Describes one vehicle control: availability with reason, danger and wake flags, required scopes,
 * parameters and optional current state.
 */
package com.telnovel.tesla.model

data class VehicleControlDescriptor(
    val action: String,
    val displayName: String,
    val available: Boolean,
    val unavailableReason: String?,
    val dangerous: Boolean,
    val requiresWake: Boolean,
    val requiredScopes: Set<String>,
    val parameters: List<VehicleControlParameter>,
    val state: Any? = null
)
