/*
 * Identifies a phone code challenge with its expiry and retry wait, both in seconds.
 */
package com.telnovel.tesla.network

data class PhoneCodeChallenge(
    val id: String,
    val expiresInSeconds: Int,
    val retryAfterSeconds: Int,
)
