/*
 * Pairs a rendered vehicle control with the parameter choice it needs.
 */
package com.telnovel.tesla.app

internal data class PendingParameterizedControl(
    val control: RenderedVehicleControl,
    val decision: VehicleControlTapDecision.ChooseParameters
)
