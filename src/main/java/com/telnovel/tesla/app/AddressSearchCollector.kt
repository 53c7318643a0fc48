package com.telnovel.tesla.app

import com.telnovel.tesla.model.AddressPlace
import kotlinx.coroutines.flow.FlowCollector

/**
 * Mirrors the stored address places into the address search history of the UI state.
 * Places without an id are keyed by "longitude,latitude|name".
 */
internal class AddressSearchCollector(
    private val model: MainViewModel,
) : FlowCollector<List<AddressPlace>> {
    /**
     * Each emission replaces the whole history and keeps the order. A place with no id at 13.4,
     * 52.5 named Home gets the key "13.4,52.5|Home", so identical unnamed duplicates share a key.
     */
    override suspend fun emit(value: List<AddressPlace>) {
        model.addressSearchState.value =
            model.addressSearchState.value.copy(
                history = value.map { place ->
                    AddressSearchHistoryEntry(
                        place.id
                            ?: "${place.coordinate.longitude},${place.coordinate.latitude}|${place.name}",
                        place,
                    )
                },
            )
    }
}
