/*
 * Implements address search so that every call fails. Input tips, search, nearby, driving routes
 * and reverse geocoding all end by throwing TeslaRepositoryException with the reason code given at
 * construction, whatever their arguments. Each override is an expression body calling the generic
 * unavailable helper, which makes the throw fit any declared return type.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.AddressPlace
import com.telnovel.tesla.model.AddressSuggestion
import com.telnovel.tesla.model.DrivingRouteCandidate
import com.telnovel.tesla.model.MapCoordinate
import com.telnovel.tesla.model.NearbyPlaceKind

class UnavailableAddressSearchRepository(
    private val reasonCode: String
) : AddressSearchRepository {
    override suspend fun inputTips(
        keyword: String,
        city: String?,
        biasCoordinate: MapCoordinate?,
        cityLimit: Boolean
    ): List<AddressSuggestion> = unavailable()

    override suspend fun search(
        keyword: String,
        city: String?,
        page: Int,
        biasCoordinate: MapCoordinate?,
        cityLimit: Boolean
    ): List<AddressPlace> = unavailable()

    override suspend fun nearby(
        origin: MapCoordinate,
        kind: NearbyPlaceKind,
        radiusMeters: Int
    ): List<AddressPlace> = unavailable()

    override suspend fun drivingRoutes(
        origin: MapCoordinate,
        destination: MapCoordinate,
        destinationName: String?,
        resolveDestinationAnchor: Boolean,
        includeAlternatives: Boolean
    ): List<DrivingRouteCandidate> = unavailable()

    override suspend fun reverseGeocode(coordinate: MapCoordinate): AddressPlace = unavailable()

    /**
     * Never returns normally; T is inferred from each caller, so one helper serves lists and the
     * single AddressPlace alike.
     */
    private fun <T> unavailable(): T {
        throw TeslaRepositoryException(reasonCode)
    }
}
