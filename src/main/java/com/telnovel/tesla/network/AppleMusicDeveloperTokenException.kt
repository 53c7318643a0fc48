/*
 * Wraps a failure category. The message carries only the category name, for example "Apple Music
 * token request failed: NETWORK".
 */
package com.telnovel.tesla.network

internal class AppleMusicDeveloperTokenException(
    val reason: AppleMusicDeveloperTokenError
) : Exception("Apple Music token request failed: ${reason.name}")
