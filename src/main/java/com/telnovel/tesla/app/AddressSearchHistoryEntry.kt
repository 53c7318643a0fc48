/*
 * Pairs a history id with a place; keyword rereads the place's name on each access.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.AddressPlace

data class AddressSearchHistoryEntry(
    val id: String,
    val place: AddressPlace
) {
    val keyword: String get() = place.name
}
