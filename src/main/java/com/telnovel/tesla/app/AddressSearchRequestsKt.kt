/*
 * Copies the city, history and location fields from another search state into this one, leaving
 * its own query and results untouched.
 */
@file:JvmName("AddressSearchRequestsKt")

package com.telnovel.tesla.app

internal fun AddressSearchUiState.withSharedSearchContext(
    search: AddressSearchUiState,
): AddressSearchUiState = copy(
    city = search.city,
    history = search.history,
    locationState = search.locationState,
    locationCoordinate = search.locationCoordinate,
    locationMessage = search.locationMessage,
)
