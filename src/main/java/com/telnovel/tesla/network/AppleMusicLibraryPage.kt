/*
 * One library page, holding its songs and the path of the next page, if there is one.
 */
package com.telnovel.tesla.network

data class AppleMusicLibraryPage(
    val songs: List<AppleMusicLibrarySong>,
    val nextPath: String?
)
