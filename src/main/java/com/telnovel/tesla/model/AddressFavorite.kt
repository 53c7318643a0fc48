package com.telnovel.tesla.model

import java.time.Instant

/**
 * Wraps an AddressPlace with a local id and a creation time.
 */
data class AddressFavorite(
    val localId: String,
    val place: AddressPlace,
    val createdAt: Instant,
)
