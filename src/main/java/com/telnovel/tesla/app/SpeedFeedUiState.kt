/*
 * Bundles speed feed availability, an optional sample and message, and an optional resolve action
 * with its title.
 */
package com.telnovel.tesla.app

internal data class SpeedFeedUiState(
    val availability: SpeedFeedAvailability,
    val sample: RealSpeedSample?,
    val message: String?,
    val resolutionTitle: String?,
    val onResolve: (() -> Unit)?
)
