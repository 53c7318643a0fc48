/*
 * External navigation destination; walking mode is on unless a caller clears it.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.MapCoordinate

data class ExternalNavigationTarget(
    val coordinate: MapCoordinate,
    val name: String,
    val walking: Boolean = true
)
