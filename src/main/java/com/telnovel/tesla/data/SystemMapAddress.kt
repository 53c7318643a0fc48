/*
 * Holds one geocoding result: an optional place, country code and city.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.AddressPlace

data class SystemMapAddress(
    val place: AddressPlace?,
    val countryCode: String?,
    val city: String?,
)
