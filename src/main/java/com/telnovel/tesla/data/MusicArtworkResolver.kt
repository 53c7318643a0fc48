/*
 * A suspending single-method contract that turns a MusicArtworkRequest into a MusicArtwork or
 * null.
 */
package com.telnovel.tesla.data

fun interface MusicArtworkResolver {
    suspend fun resolve(request: MusicArtworkRequest): MusicArtwork?
}
