/*
 * A plain value record for a vehicle profile, with equality and `copy` across all six fields.
 */
package com.telnovel.tesla.app

data class AutomaticVehicleProfile(
    val identifier: String,
    val family: String,
    val generation: String,
    val performance: Boolean,
    val wheel: String,
    val aliases: List<String>,
)
