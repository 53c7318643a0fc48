/*
 * Holds an address detail screen's state as one immutable value: the place and its loading phase,
 * favorite status, route candidates and selection, device location, parking results and Tesla send
 * progress. Content, routes and parking each keep their own phase and error message, so each can
 * fail separately.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.AddressPlace
import com.telnovel.tesla.model.DrivingRouteCandidate
import com.telnovel.tesla.model.MapCoordinate

/**
 * Every field is a val, so changes go through copy(), which produces a new state value.
 */
internal data class AddressDetailUiState(
    val phase: AddressContentPhase = AddressContentPhase.IDLE,
    val place: AddressPlace? = null,
    val fallbackName: String = "地点详情",
    val stale: Boolean = false,
    val isFavorite: Boolean = false,
    val favoriteLocalId: String? = null,
    val favoriteMutationInProgress: Boolean = false,
    val routePhase: AddressContentPhase = AddressContentPhase.IDLE,
    val routes: List<DrivingRouteCandidate> = emptyList(),
    val selectedRouteId: String? = null,
    val locationState: AddressLocationState = AddressLocationState.NOT_REQUESTED,
    val locationCoordinate: MapCoordinate? = null,
    val locationMessage: String? = null,
    val errorMessage: String? = null,
    val routeErrorMessage: String? = null,
    val parkingPhase: AddressContentPhase = AddressContentPhase.IDLE,
    val parkingResults: List<AddressPlace> = emptyList(),
    val selectedParking: AddressPlace? = null,
    val parkingErrorMessage: String? = null,
    val teslaSendState: AddressTeslaSendState = AddressTeslaSendState.Idle,
    val otherVehicleNavigation: Boolean = false
)
