/*
 * Holds the immutable state of an address detail map screen. It covers driving route candidates
 * and the chosen route, the phone's location status, and parking search results and the chosen
 * parking place. Route and parking data each carry their own phase and error message, and the
 * defaults mean nothing has been requested yet.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.AddressPlace
import com.telnovel.tesla.model.DrivingRouteCandidate
import com.telnovel.tesla.model.MapCoordinate

/**
 * Because routePhase and parkingPhase are separate, route loading and parking loading can succeed
 * or fail independently.
 */
internal data class AddressDetailMapUiState(
    val placeIdentity: String? = null,
    val routePhase: AddressContentPhase = AddressContentPhase.IDLE,
    val routes: List<DrivingRouteCandidate> = emptyList(),
    val selectedRouteId: String? = null,
    val locationState: AddressLocationState = AddressLocationState.NOT_REQUESTED,
    val locationMessage: String? = null,
    val phoneLocationCoordinate: MapCoordinate? = null,
    val routeErrorMessage: String? = null,
    val parkingPhase: AddressContentPhase = AddressContentPhase.IDLE,
    val parkingResults: List<AddressPlace> = emptyList(),
    val selectedParking: AddressPlace? = null,
    val parkingErrorMessage: String? = null,
) {
}
