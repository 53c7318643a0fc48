/*
 * Immutable snapshot of the address-search screen: query text, suggestion and result lists, device
 * location status and progress of resolving a saved place. Every field has a default, so a bare
 * instance is idle with nothing loaded.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.AddressPlace
import com.telnovel.tesla.model.AddressSuggestion
import com.telnovel.tesla.model.MapCoordinate
import com.telnovel.tesla.model.NearbyPlaceKind

/**
 * As a data class, updates go through copy(), which keeps all unnamed fields unchanged.
 */
internal data class AddressSearchUiState(
    val query: String = "",
    val phase: AddressContentPhase = AddressContentPhase.IDLE,
    val city: String? = null,
    val inputTips: List<AddressSuggestion> = emptyList(),
    val inputTipsLoading: Boolean = false,
    val history: List<AddressSearchHistoryEntry> = emptyList(),
    val results: List<AddressPlace> = emptyList(),
    val nearbyKind: NearbyPlaceKind? = null,
    val nearbyPlaces: List<AddressPlace> = emptyList(),
    val locationState: AddressLocationState = AddressLocationState.NOT_REQUESTED,
    val locationCoordinate: MapCoordinate? = null,
    val locationMessage: String? = null,
    val errorMessage: String? = null,
    val savedPlaceRequestId: String? = null,
    val savedPlaceResolved: AddressPlace? = null,
    val savedPlaceResolving: Boolean = false,
    val savedPlaceResolveError: String? = null,
)
