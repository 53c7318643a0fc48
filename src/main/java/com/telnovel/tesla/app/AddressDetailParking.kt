/*
 * Turns raw parking search results for a destination into a short list, and builds a one-line
 * summary for a chosen parking place. In the list, the first of any duplicates is kept, ids that
 * are blank fall back to the name-plus-coordinate key, and the cap of eight is applied after
 * deduplication.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.AddressPlace

// Drops invalid coordinates and the destination itself, then dedupes by id or name+coordinate.
internal fun addressDetailParkingResults(
    destination: AddressPlace,
    results: List<AddressPlace>,
): List<AddressPlace> =
    results
        .filter { place ->
            place.coordinate.isValid &&
                place.id?.takeIf(String::isNotBlank)?.let { it == destination.id } != true &&
                !(place.name == destination.name && place.coordinate == destination.coordinate)
        }
        .distinctBy { place ->
            place.id?.takeIf(String::isNotBlank) ?: "${place.name}|${place.coordinate}"
        }
        .take(8)

/**
 * A distance is shown only if it is finite and not negative, blank texts are skipped, and the
 * parts that remain are joined with "·". If all three are absent, the result is an empty string.
 */
internal fun addressDetailParkingSummary(parking: AddressPlace): String = listOfNotNull(
    parking.distanceMeters
        ?.takeIf { it.isFinite() && it >= 0.0 }
        ?.let { "距目的地${addressDetailDistance(it)}" },
    parking.parkingPriceText?.takeIf(String::isNotBlank),
    parking.parkingAvailabilityText?.takeIf(String::isNotBlank),
).joinToString("·")
