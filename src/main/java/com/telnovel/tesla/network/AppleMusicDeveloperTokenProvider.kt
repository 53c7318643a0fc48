/*
 * Source of Apple Music developer tokens. It is suspending, so callers invoke it from a coroutine.
 */
package com.telnovel.tesla.network

internal interface AppleMusicDeveloperTokenProvider {
    suspend fun request(): AppleMusicDeveloperToken
}
