/*
 * Holds the favorites page state: its loading phase, the saved favorites, the ids of favorites
 * being removed, and an optional error message.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.AddressFavorite

internal data class AddressFavoritesUiState(
    val phase: AddressContentPhase = AddressContentPhase.IDLE,
    val favorites: List<AddressFavorite> = emptyList(),
    val pendingRemovalIds: Set<String> = emptySet(),
    val errorMessage: String? = null,
)
