/*
 * Declares suspending address lookups, so callers need a coroutine: keyword search and input tips
 * that can be biased toward a coordinate or limited to a city, plus nearby search, driving routes
 * and reverse geocoding.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.AddressPlace
import com.telnovel.tesla.model.AddressSuggestion
import com.telnovel.tesla.model.DrivingRouteCandidate
import com.telnovel.tesla.model.MapCoordinate
import com.telnovel.tesla.model.NearbyPlaceKind

interface AddressSearchRepository {
    suspend fun search(
        keyword: String,
        city: String?,
        page: Int = 1,
        biasCoordinate: MapCoordinate? = null,
        cityLimit: Boolean = false
    ): List<AddressPlace>

    suspend fun inputTips(
        keyword: String,
        city: String?,
        biasCoordinate: MapCoordinate? = null,
        cityLimit: Boolean = false
    ): List<AddressSuggestion>

    /**
     * Omitting radiusMeters takes it from kind, giving 3000 for PARKING and 5000 for
     * CHARGING_STATION.
     */
    suspend fun nearby(
        origin: MapCoordinate,
        kind: NearbyPlaceKind,
        radiusMeters: Int = kind.defaultRadiusMeters
    ): List<AddressPlace>

    suspend fun drivingRoutes(
        origin: MapCoordinate,
        destination: MapCoordinate,
        destinationName: String? = null,
        resolveDestinationAnchor: Boolean = false,
        includeAlternatives: Boolean = false
    ): List<DrivingRouteCandidate>

    /**
     * Unless overridden, reverseGeocodeSavedPlace below delegates here and returns the same
     * result.
     */
    suspend fun reverseGeocode(coordinate: MapCoordinate): AddressPlace?

    suspend fun reverseGeocodeSavedPlace(coordinate: MapCoordinate): AddressPlace? =
        reverseGeocode(coordinate)
}
