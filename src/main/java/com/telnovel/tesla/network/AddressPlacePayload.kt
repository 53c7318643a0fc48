/*
 * Holds the deduplicated places decoded by AddressJsonCodec.decodePlaces.
 */
package com.telnovel.tesla.network

import com.telnovel.tesla.model.AddressPlace

data class AddressPlacePayload(
    val items: List<AddressPlace>
)
