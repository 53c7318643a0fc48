/*
 * Functional interface that turns an UnsignedRequest into a SignedQuery, so a lambda can implement
 * it.
 */
package com.telnovel.tesla.network

internal fun interface InstallationRequestSigner {
    fun sign(request: UnsignedRequest): SignedQuery
}
