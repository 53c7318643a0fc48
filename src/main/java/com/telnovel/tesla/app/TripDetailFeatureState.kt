/*
 * Holds the detail state for one trip id: the loaded detail, a loading flag and error text.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.TripDetail

internal data class TripDetailFeatureState(
    val tripId: String,
    val detail: TripDetail?,
    val isLoading: Boolean,
    val errorMessage: String?
)
