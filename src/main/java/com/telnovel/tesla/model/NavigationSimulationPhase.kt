/*
 * Phases reported by NavigationSimulationSnapshot; ordinals follow declaration order, with IDLE at
 * zero.
 */
package com.telnovel.tesla.model

enum class NavigationSimulationPhase {
    IDLE,
    PLANNING,
    RUNNING,
    PAUSED,
    FINISHED,
    FAILED,
}
