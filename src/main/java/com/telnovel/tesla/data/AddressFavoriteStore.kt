/*
 * Exposes favorite addresses as a StateFlow alongside add, remove-by-localId and reload
 * operations.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.AddressFavorite
import com.telnovel.tesla.model.AddressPlace
import kotlinx.coroutines.flow.StateFlow

interface AddressFavoriteStore {
    val favorites: StateFlow<List<AddressFavorite>>
    fun add(place: AddressPlace)
    fun remove(localId: String)
    fun reload()
}
