/*
 * Identifies a saved-place session by environment, user id and a numeric generation.
 */
package com.telnovel.tesla.app

internal data class AddressSavedPlaceSession(
    val environment: String,
    val userId: String,
    val generation: Long
)
