/*
 * Bundles the stage image resource, its content description, and flags for what that image
 * reflects.
 */
package com.telnovel.tesla.app

internal data class HomeVehicleStagePresentation(
    val imageResource: Int,
    val contentDescription: String,
    val releaseRendererAvailable: Boolean,
    val reflectsSelectedModel: Boolean,
    val reflectsSelectedAppearance: Boolean,
    val reflectsLiveVehicleState: Boolean,
)
