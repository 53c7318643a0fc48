/*
 * Recorded places exposed as a StateFlow, with record, single remove and clear operations.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.model.AddressPlace
import kotlinx.coroutines.flow.StateFlow

interface AddressSearchHistoryStore {
    val places: StateFlow<List<AddressPlace>>
    fun record(place: AddressPlace)
    fun remove(place: AddressPlace)
    fun clear()
}
