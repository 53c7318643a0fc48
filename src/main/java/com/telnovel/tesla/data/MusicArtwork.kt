/*
 * Pairs an artwork URL with a file path, both as plain strings.
 */
package com.telnovel.tesla.data

data class MusicArtwork(
    val url: String,
    val filePath: String,
)
