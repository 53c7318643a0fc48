/*
 * Declares storage for a pending OAuth request, with timed saving and reading and with replace and
 * clear keyed by an expected state value.
 */
package com.telnovel.tesla.auth

interface TeslaOAuthPendingRequestStore {
    fun saveNew(request: TeslaOAuthPendingRequest, nowEpochMilliseconds: Long): Boolean
    fun read(nowEpochMilliseconds: Long): TeslaOAuthPendingRequest?
    fun replace(expectedState: String, request: TeslaOAuthPendingRequest): Boolean
    fun clear(expectedState: String): Boolean
}
