/*
 * Holds a library error kind with an optional status code and retry delay.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.network.AppleMusicLibraryErrorKind

data class AppleMusicFavoritesError(
    val kind: AppleMusicLibraryErrorKind,
    val statusCode: Int? = null,
    val retryAfterSeconds: Long? = null,
)
