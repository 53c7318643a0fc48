/*
 * Pairs an edited place with its session and a flag for a save in progress.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.AddressPlace

internal data class AddressSavedPlaceDraft(
    val place: AddressPlace,
    val session: AddressSavedPlaceSession?,
    val saving: Boolean = false,
)
