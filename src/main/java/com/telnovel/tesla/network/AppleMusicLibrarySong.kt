/*
 * Holds one library song's identity, display text, optional artwork, play parameters and favorite
 * flag.
 */
package com.telnovel.tesla.network

data class AppleMusicLibrarySong(
    val identifier: String,
    val title: String,
    val artist: String,
    val artworkUrl: String?,
    val playParameters: AppleMusicPlayParameters?,
    val inFavorites: Boolean?,
)
