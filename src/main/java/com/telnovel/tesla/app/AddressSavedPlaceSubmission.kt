/*
 * Bundles a saved place kind and place with a failure message string.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.AddressPlace

internal data class AddressSavedPlaceSubmission(
    val kind: AddressSavedPlaceKind,
    val place: AddressPlace,
    val failureMessage: String
)
