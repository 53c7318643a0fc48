/*
 * An error that carries a failure kind, an optional HTTP status and optional Retry-After seconds.
 */
package com.telnovel.tesla.network

class AppleMusicLibraryException(
    val kind: AppleMusicLibraryErrorKind,
    val statusCode: Int? = null,
    val retryAfterSeconds: Long? = null
) : Exception("Apple Music library request failed: ${kind.name}")
