/*
 * Suspends while the given saved place store runs its refresh.
 */
package com.telnovel.tesla

import com.telnovel.tesla.app.AddressSavedPlaceStore

internal suspend fun refreshSavedPlaces(store: AddressSavedPlaceStore) {
    store.refresh()
}
