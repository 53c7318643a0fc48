/*
 * Describes a map place by name and display coordinate, with an optional separate navigation
 * coordinate and nullable descriptive texts.
 */
package com.telnovel.tesla.model

/**
 * id, address, category and distanceMeters are nullable but have no defaults, so every caller must
 * pass them, even as null.
 */
data class AddressPlace(
    val id: String?,
    val name: String,
    val address: String?,
    val coordinate: MapCoordinate,
    val category: String?,
    val distanceMeters: Double?,
    val navigationCoordinate: MapCoordinate? = null,
    val district: String? = null,
    val administrativeCode: String? = null,
    val parkingPriceText: String? = null,
    val parkingAvailabilityText: String? = null,
    val chargingSummaryText: String? = null,
    val imageUrl: String? = null,
    val cityName: String? = null,
)
