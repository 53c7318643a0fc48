/*
 * Immutable favorites state whose defaults mean no songs, unauthorized, not loading, and still
 * needing authorization.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.network.AppleMusicLibrarySong

data class AppleMusicFavoritesSnapshot(
    val songs: List<AppleMusicLibrarySong> = emptyList(),
    val authorized: Boolean = false,
    val authorizationGeneration: Long? = null,
    val authorizationRequired: Boolean = true,
    val loading: Boolean = false,
    val lastUpdatedAtMillis: Long? = null,
    val error: AppleMusicFavoritesError? = null,
)
