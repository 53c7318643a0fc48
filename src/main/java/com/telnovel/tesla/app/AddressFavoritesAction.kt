/*
 * User actions on the favorites screen form a sealed set, so a when over them can be checked as
 * exhaustive.
 */
package com.telnovel.tesla.app

import com.telnovel.tesla.model.AddressFavorite

sealed interface AddressFavoritesAction {
    data class OpenFavorite(val favorite: AddressFavorite) : AddressFavoritesAction
    data class RemoveFavorite(val localId: String) : AddressFavoritesAction
    data object Retry : AddressFavoritesAction
    data object OpenSearch : AddressFavoritesAction
}
