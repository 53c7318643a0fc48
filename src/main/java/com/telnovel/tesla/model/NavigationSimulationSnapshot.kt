/*
 * Pairs a simulation phase with a navigation summary and a message, all of them required.
 */
package com.telnovel.tesla.model

data class NavigationSimulationSnapshot(
    val phase: NavigationSimulationPhase,
    val summary: NavigationSnapshot,
    val message: String,
)
