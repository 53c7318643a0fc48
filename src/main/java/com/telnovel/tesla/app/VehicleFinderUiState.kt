/*
 * Bundles the vehicle finder state into one immutable value: load phase, vehicle position and
 * address, phone location details, distance, bearing and a navigation offer.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.DeviceLocationFix
import com.telnovel.tesla.model.LocationAvailability
import com.telnovel.tesla.model.MapCoordinate

/**
 * Every property has a default, so VehicleFinderUiState() is IDLE with null data; as a data class,
 * equality compares all fields, so raising only mapFramingRevision still yields an unequal state.
 */
internal data class VehicleFinderUiState(
    val loadState: VehicleFinderLoadState = VehicleFinderLoadState.IDLE,
    val coordinate: MapCoordinate? = null,
    val address: String? = null,
    val updatedAtLabel: String? = null,
    val errorMessage: String? = null,
    val distanceMeters: Double? = null,
    val bearingDegrees: Double? = null,
    val phoneLocation: DeviceLocationFix? = null,
    val phoneLocationQuality: FinderPhoneLocationQuality = FinderPhoneLocationQuality(),
    val phoneLocationAvailability: LocationAvailability? = null,
    val locationFallbackReason: String? = null,
    val mapFramingRevision: Long = 0,
    val mapReferenceCoordinate: MapCoordinate? = null,
    val navigationOffer: VehicleFinderNavigationOffer? = null,
)
