/*
 * Binds credentials to a non-blank context key and a non-negative generation, both checked at
 * construction.
 */
package com.telnovel.tesla.data

import com.telnovel.tesla.network.AppleMusicCredentials

internal data class AppleMusicLibraryAuthorization(
    val contextKey: String,
    val generation: Long,
    val credentials: AppleMusicCredentials,
) {
    init {
        require(contextKey.isNotBlank() && generation >= 0) { "Invalid Apple Music authorization context" }
    }

    /**
     * Leaves out the context key and credentials so that logging this object does not show them.
     */
    override fun toString(): String = "AppleMusicLibraryAuthorization(generation=$generation, <redacted>)"
}
