/*
 * Returns the favorite flag unchanged; as a suspend function it needs a coroutine caller.
 */
package com.telnovel.tesla.app

private suspend fun previewFavoriteRecoveryValue(isFavorite: Boolean): Boolean = isFavorite
